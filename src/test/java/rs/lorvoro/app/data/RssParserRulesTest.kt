/*
 * Checks RssParser's parsing rules on hand-written pages served by PagePortal. sportPage serves
 * one body as the first sport listing page, fetches it, and returns the portal base along with the
 * items. The feed test serves /feed/ and calls fetchNews.
 */
package rs.lorvoro.app.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lorvoro.app.NewsTab
import rs.lorvoro.app.PagePortal
import rs.lorvoro.app.article

@RunWith(RobolectricTestRunner::class)
class RssParserRulesTest {

    private fun sportPage(body: String): Pair<String, List<NewsItem>> {
        val portal = PagePortal(mutableMapOf("/category/sport/" to body))
        val items = runBlocking { RssParser().fetchCategoryPage(NewsTab.SPORT, 1, 10) }
        portal.server.stop(0)
        return "http://127.0.0.1:${portal.server.address.port}/" to items
    }

    @Test
    fun listingDatesAndTheirFallbacks() {
        val before = System.currentTimeMillis()
        val (_, items) = sportPage(
            article("/a/", "Пун датум", "<time datetime=\"2026-05-10T12:00:00+02:00\">10. мај</time>") +
                article("/b/", "Само дан", "<time datetime=\"2026-04-05\"></time>") +
                article("/c/", "Приказан датум", "<span class=\"date\">5. Април 2026.</span>") +
                article("/d/", "Без датума") +
                article("/e/", "Немогућ датум", "<span class=\"date\">31. фебруар 2026.</span>"))
        val after = System.currentTimeMillis()
        val april5 = LocalDate.of(2026, 4, 5).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

        assertEquals("10. мај 2026.", items[0].pubDate)
        // The +02:00 offset is applied, so 12:00 local time becomes 10:00 UTC.
        assertEquals(Instant.parse("2026-05-10T10:00:00Z").toEpochMilli(), items[0].fetchedAtEpochMs)
        // A date-only datetime gives a two-digit day and midnight in the system zone.
        assertEquals("05. април 2026.", items[1].pubDate)
        assertEquals(april5, items[1].fetchedAtEpochMs)
        // The displayed date alone, even with a capitalised month, gives the same instant.
        assertEquals(april5, items[2].fetchedAtEpochMs)
        // Without a usable date an item sorts by its place on the page: a second older per place.
        assertTrue(items[3].fetchedAtEpochMs in before - 3000..after - 3000)
        // An impossible date counts as no date. The item is fifth on the page, so it sorts 4000 ms
        // before fetch time.
        assertTrue(items[4].fetchedAtEpochMs in before - 4000..after - 4000)
    }

    @Test
    fun feedDatesTheirFallbackAndDroppedItems() {
        val item = { title: String, date: String ->
            "<item><title>$title</title><link>http://x/$title</link><pubDate>$date</pubDate>" +
                "<description>Опис вести која стиже из фида.</description></item>"
        }
        val portal = PagePortal(mutableMapOf("/feed/" to "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>" +
            item("Добар", "Sun, 10 May 2026 12:00:00 +0200") + item("Лош", "10.05.2026") + item(" ", "") +
            "</channel></rss>"))
        val before = System.currentTimeMillis()
        val items = runBlocking { RssParser().fetchNews() }
        portal.server.stop(0)

        // The item with a blank title is dropped.
        assertEquals(listOf("Добар", "Лош"), items.map { it.title })
        // The displayed time keeps the feed's own offset (12:00), while the sort time is in UTC.
        assertEquals("10. мај 2026. u 12:00", items[0].pubDate)
        assertEquals(Instant.parse("2026-05-10T10:00:00Z").toEpochMilli(), items[0].fetchedAtEpochMs)
        // An unreadable date falls back to the time of fetching.
        assertTrue(items[1].fetchedAtEpochMs >= before)
        // An item without a category element gets the default label.
        assertEquals("Вести", items[1].category)
    }

    @Test
    fun excerptKeepsThreeSentencesAndCutsAt350() {
        val (_, items) = sportPage(
            article("/a/", "Четири реченице", "<p>Прва. Друга! Трећа? Четврта.</p>") +
                article("/b/", "Дуга реченица", "<p>${"а".repeat(400)}</p>"))
        // Stops after the third sentence, whichever of . ! ? ends it.
        assertEquals("Прва. Друга! Трећа?", items[0].excerpt)
        // With no sentence end, 400 letters are cut to 350 and an ellipsis is added.
        assertEquals("а".repeat(350) + "…", items[1].excerpt)
    }

    @Test
    fun headingsOnlyPageKeepsLongOnSiteArticleLinks() {
        // This page has no article elements, so items come from the h2 and h3 heading links.
        val (base, items) = sportPage(
            "<div><img data-src=\"/slike/1.jpg\"><h2><a href=\"/vest/1/\">Наслов без чланка</a></h2>" +
                "<p>Кратак сажетак.</p></div>" +
                "<h3><a href=\"/vest/2/\">Кратк</a></h3>" +
                "<h3><a href=\"/category/sport/\">Категорија спорт</a></h3>" +
                "<h3><a href=\"https://drugi.example/vest/\">Вест другог сајта</a></h3>")
        // Only the first of the four headings survives. The category link and the other site's
        // link are among those dropped.
        assertEquals(1, items.size)
        // The image comes from the img's data-src, made absolute. The excerpt comes from the
        // paragraph after the heading. pubDate and author stay empty.
        assertEquals(NewsItem("Наслов без чланка", "${base}vest/1/", "", "Кратак сажетак.", "${base}slike/1.jpg",
            "Спорт", "", items[0].fetchedAtEpochMs), items[0])
    }
}
