/*
 * Runs NewsDao against the app's database, covering newest-first order, the limit, replacing by
 * link, a null image and emptying the table. It also pins the text of the cached-news error
 * message.
 */
package rs.lorvoro.app.data.local

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lorvoro.app.LorvoroApplication
import rs.lorvoro.app.R
import rs.lorvoro.app.data.NewsItem

@RunWith(RobolectricTestRunner::class)
class NewsCacheTest {

    private fun item(link: String, at: Long, title: String = link, imageUrl: String? = "http://x/$link.jpg") =
        NewsItem(title, link, "1. мај 2026.", "Сажетак.", imageUrl, "Спорт", "Аутор", at)

    @Test
    fun cacheKeepsNewestFirstReplacesByLinkAndEmpties() = runBlocking {
        val app = RuntimeEnvironment.getApplication() as LorvoroApplication
        assertEquals("Најновије вести нису учитане, приказују се сачуване.",
            app.getString(R.string.error_loading_latest_showing_cached))
        val dao = app.database.newsDao()

        dao.insertAll(listOf(item("a", 1), item("b", 3, imageUrl = null), item("c", 2)))
        // A blocking query, so it runs on Dispatchers.IO. With limit 2 it keeps b (time 3) and c
        // (time 2).
        assertEquals(listOf("b", "c"), withContext(Dispatchers.IO) { dao.getLatestNews(2) }.map { it.link })
        assertEquals(listOf("b", "c"), dao.getLatestNewsFlow(2).first().map { it.link })

        // The same link "a" with time 4 replaces the old row and moves to the front. The table
        // still holds three rows.
        dao.insertAll(listOf(item("a", 4, title = "нови наслов")))
        val all = withContext(Dispatchers.IO) { dao.getAllNews() }
        assertEquals(listOf("a", "b", "c"), all.map { it.link })
        assertEquals("нови наслов", all[0].title)
        // A null imageUrl is stored and read back as null.
        assertNull(all[1].imageUrl)
        // The Flow's first emission matches the blocking query.
        assertEquals(all, dao.getAllNewsFlow().first())

        dao.deleteAll()
        assertTrue(dao.getAllNewsFlow().first().isEmpty())
    }
}
