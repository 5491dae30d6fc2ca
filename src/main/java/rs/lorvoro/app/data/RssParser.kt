/*
 * Fetches news items from one web portal, preferring to scrape its category pages with Jsoup and
 * falling back to its RSS or Atom feeds when scraping returns nothing. fetchNews runs four
 * first-page scrapes at once, merges them in tab order and drops duplicate links, while
 * fetchCategoryPage scrapes one page for paging. scrapeHtml handles each page and hands off to
 * scrapeAlternative when no article elements exist; feeds go through tryFetchRss and parseRss.
 * Every item gets a display date and an epoch used for ordering, synthesized when none parses.
 * Failures are logged and become empty lists.
 */
package rs.lorvoro.app.data

import android.util.Log
import android.util.Xml
import java.io.StringReader
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.xmlpull.v1.XmlPullParser
import rs.lorvoro.app.NewsTab

class RssParser {

    /**
     * Used only for the feed requests; HTML pages are fetched by Jsoup with its own 15-second
     * timeout.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    // The portal's address, ending in "/"; a run points it elsewhere with -Dlorvoro.portal=...
    private val PORTAL = System.getProperty("lorvoro.portal", "https://newsportal.example/")
    /**
     * Host part of PORTAL; scrapeAlternative keeps only heading links whose URL contains it.
     */
    private val PORTAL_HOST = java.net.URI(PORTAL).host

    /**
     * Tried in this order by fetchNews, and the first URL that yields at least one item wins.
     */
    private val FEED_URLS = listOf(
        "${PORTAL}feed/",
        "${PORTAL}feed/rss/",
        "${PORTAL}?feed=rss2",
        "${PORTAL}feed/atom/"
    )

    /**
     * Sent as the User-Agent on both the feed requests and the Jsoup page fetches.
     */
    private val USER_AGENT =
        "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"

    /**
     * Scrapes the first page of every category in parallel (up to 10 items each).
     * Falls back to the RSS feeds when scraping yields nothing.
     */
    suspend fun fetchNews(): List<NewsItem> {
        Log.d("RssParser", "Покрећем HTML scraping по категоријама (паралелно)...")

        // coroutineScope waits for all four async scrapes; because tryHtmlScraping turns
        // exceptions into empty lists, one failing category just contributes nothing.
        val html = coroutineScope {
            val latestD    = async { tryHtmlScraping(categoryUrl(NewsTab.LATEST,  1), "Најновије", 10, 1) }
            val serbiaD    = async { tryHtmlScraping(categoryUrl(NewsTab.SERBIA,  1), "Србија", 10, 1) }
            val sportD     = async { tryHtmlScraping(categoryUrl(NewsTab.SPORT,   1), "Спорт", 10, 1) }
            val cultureD   = async { tryHtmlScraping(categoryUrl(NewsTab.CULTURE, 1), "Култура", 10, 1) }

            // Lists are joined in the order Latest, Serbia, Sport, Culture and distinctBy keeps
            // the first item per link, so an article listed under both Latest and Sport keeps the
            // category "Најновије".
            awaitAll(latestD, serbiaD, sportD, cultureD)
                .flatten()
                .distinctBy { it.link }
        }
        if (html.isNotEmpty()) return html

        // Reached only when all four scrapes came back empty.
        for (url in FEED_URLS) {
            val rss = tryFetchRss(url)
            if (rss.isNotEmpty()) {
                Log.d("RssParser", "RSS uspesno ucitan sa: $url (${rss.size} stavki)")
                return rss
            }
        }
        return emptyList()
    }

    /**
     * Loads one page of a category and returns up to [limit] items.
     * Note: [page] is 1-based.
     */
    suspend fun fetchCategoryPage(tab: NewsTab, page: Int, limit: Int): List<NewsItem> {
        val url = categoryUrl(tab, page)
        // The label is fixed by the tab, so scrapeHtml ignores whatever category the page itself
        // prints.
        val forcedCategory = when (tab) {
            NewsTab.LATEST  -> "Најновије"
            NewsTab.SERBIA  -> "Србија"
            NewsTab.SPORT   -> "Спорт"
            NewsTab.CULTURE -> "Култура"
        }
        // Deduplicating here matters for the scrapeHtml path, which, unlike scrapeAlternative,
        // does not drop repeated links itself.
        return tryHtmlScraping(url, forcedCategory, limit, page)
            .distinctBy { it.link }
    }

    private fun categoryUrl(tab: NewsTab, page: Int): String {
        val base = when (tab) {
            NewsTab.LATEST  -> "${PORTAL}najnovije/"
            NewsTab.SERBIA  -> "${PORTAL}category/srbija/"
            NewsTab.SPORT   -> "${PORTAL}category/sport/"
            NewsTab.CULTURE -> "${PORTAL}category/kultura/"
        }
        // Page 1 and anything below map to the bare category URL; SPORT page 3, for example,
        // becomes PORTAL followed by "category/sport/page/3/".
        return if (page <= 1) base else "${base}page/$page/"
    }

    private fun tryFetchRss(url: String): List<NewsItem> {
        return try {
            val req = Request.Builder()
                .url(url)
                .header("User-Agent", USER_AGENT)
                .header("Accept", "application/rss+xml, application/xml, text/xml, */*")
                .header("Accept-Language", "sr-RS,sr;q=0.9,en-US;q=0.8,en;q=0.7")
                .header("Cache-Control", "no-cache")
                .header("Referer", PORTAL)
                .build()

            client.newCall(req).execute().use { response ->
                val body = response.body?.string() ?: return emptyList()
                Log.d("RssParser", "RSS odgovor od $url: ${response.code}, duzina: ${body.length}")
                // Non-200 answers and bodies under 200 characters are treated as no feed.
                if (response.code != 200 || body.length < 200) return emptyList()
                // Rejects bodies that are not markup at all, such as plain-text error pages,
                // before the XML parser sees them.
                if (!body.trimStart().startsWith("<")) return emptyList()
                parseRss(body)
            }
        } catch (e: Exception) {
            Log.w("RssParser", "Greska za $url: ${e.message}")
            emptyList()
        }
    }

    private suspend fun tryHtmlScraping(url: String, forcedCategory: String?, limit: Int, page: Int): List<NewsItem> {
        return try {
            // The blocking Jsoup fetch runs on the IO dispatcher rather than on the caller's
            // dispatcher.
            val doc = withContext(Dispatchers.IO) {
                Jsoup.connect(url)
                    .userAgent(USER_AGENT)
                    .timeout(15000)
                    .get()
            }
            scrapeHtml(doc, forcedCategory, limit, page)
        } catch (e: Exception) {
            Log.w("RssParser", "HTML scraping greska za $url: ${e.message}")
            emptyList()
        }
    }

    // ── RSS XML parser ─────────────────────────────────────────────────────────

    private fun parseRss(xml: String): List<NewsItem> {
        val items = mutableListOf<NewsItem>()
        try {
            val parser = Xml.newPullParser()
            // With namespace processing off, prefixed names such as "content:encoded" or
            // "dc:creator" arrive as literal tag names, which is what the branches below match on.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(StringReader(xml))

            // inItem gates field capture so channel-level title, link and description tags outside
            // any item are ignored; the field vars are reset at every item start.
            var inItem = false
            var title = ""; var link = ""; var pubDate = ""; var description = ""
            var imageUrl: String? = null; var category = ""; var author = ""

            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Only start and end tags carry a name; text and other events get an empty tag so
                // they match no branch.
                val tag = if (eventType == XmlPullParser.START_TAG || eventType == XmlPullParser.END_TAG) (parser.name ?: "") else ""

                when {
                    eventType == XmlPullParser.START_TAG && tag == "item" -> {
                        inItem = true; title = ""; link = ""; pubDate = ""; description = ""
                        imageUrl = null; category = ""; author = ""
                    }
                    eventType == XmlPullParser.END_TAG && tag == "item" -> {
                        // Items without a title are dropped; a missing or unparseable pubDate
                        // gives the item the current time as its epoch.
                        if (title.isNotBlank()) {
                            val publishedEpochMs = parseEpochMsFromPubDate(pubDate.trim())
                                ?: System.currentTimeMillis()
                            items.add(NewsItem(
                                title         = title.trim(),
                                link          = link.trim(),
                                pubDate       = formatDate(pubDate.trim()),
                                excerpt       = cleanHtmlText(description),
                                imageUrl      = imageUrl,
                                category      = category.trim().ifBlank { "Вести" },
                                author        = author.trim(),
                                fetchedAtEpochMs = publishedEpochMs
                            ))
                        }
                        inItem = false
                    }
                    // Branches that call safeNextText consume the element's text and end tag;
                    // attribute-only and unknown tags instead advance one event themselves and
                    // skip the shared advance at the bottom of the loop.
                    inItem && eventType == XmlPullParser.START_TAG -> {
                        when (tag) {
                            "title"           -> title       = safeNextText(parser)
                            "link"            -> link        = safeNextText(parser)
                            "pubDate"         -> pubDate     = safeNextText(parser)
                            "description"     -> description = safeNextText(parser)
                            "dc:creator",
                            "author",
                            "creator"         -> author      = safeNextText(parser)
                            "content:encoded" -> {
                                val content = safeNextText(parser)
                                // The first img in the full content is used only if no image was
                                // found earlier in this item; lazy-load attributes are preferred
                                // over src.
                                if (imageUrl == null) {
                                    val tempDoc = Jsoup.parse(content, PORTAL)
                                    val imgEl = tempDoc.select("img").firstOrNull()
                                    imageUrl = if (imgEl != null) {
                                        imgEl.absUrl("data-lazy-src").ifBlank { imgEl.absUrl("data-src").ifBlank { imgEl.absUrl("src") } }
                                    } else null
                                }
                                // A short or missing description is replaced by the full content,
                                // which cleanHtmlText later reduces to plain text.
                                if (description.length < 100) description = content
                            }
                            "category"        -> { val c = safeNextText(parser); if (c.isNotBlank()) category = c }
                            "enclosure"       -> {
                                val u = parser.getAttributeValue(null, "url")
                                val t = parser.getAttributeValue(null, "type") ?: ""
                                // An enclosure counts as an image when its type starts with
                                // "image" or its URL ends in .jpg, .jpeg, .png or .webp,
                                // optionally followed by a query string; unlike the media tags it
                                // overwrites an image already found.
                                if (u != null && (t.startsWith("image") || u.matches(Regex(".*\\.(jpg|jpeg|png|webp)(\\?.*)?", RegexOption.IGNORE_CASE)))) imageUrl = u
                                // Attribute-only tag: nothing was consumed, so move on
                                eventType = parser.next()
                                continue
                            }
                            "media:content",
                            "media:thumbnail" -> {
                                // Media tags only fill the image when none was set yet.
                                imageUrl = imageUrl ?: parser.getAttributeValue(null, "url")
                                eventType = parser.next()
                                continue
                            }
                            else -> {
                                // Unknown tags inside an item are stepped over one event; their
                                // text events are then ignored because they are not start tags.
                                eventType = parser.next()
                                continue
                            }
                        }
                        // nextText() leaves the parser on the end tag; it is handled on the next pass
                        eventType = parser.eventType
                        continue
                    }
                }
                eventType = parser.next()
            }
        } catch (e: Exception) {
            // A malformed document stops parsing, but items completed before the error are still
            // returned.
            Log.e("RssParser", "XML parse greska: ${e.message}")
        }
        return items
    }

    // ── HTML scraper ───────────────────────────────────────────────────────────

    private fun scrapeHtml(doc: Document, forcedCategory: String?, limit: Int, page: Int): List<NewsItem> {
        val items = mutableListOf<NewsItem>()
        val fallbackBase = fallbackBaseEpochMs(page)

        // Posts are expected inside <article> elements
        val articles = doc.select("article")
        if (articles.isEmpty()) {
            // Fallback: collect links from headings
            return scrapeAlternative(doc, forcedCategory, limit, page)
        }

        // limit is applied before filtering, so articles skipped for lacking a heading or link
        // still count against it.
        for ((idx, article) in articles.take(limit).withIndex()) {
            val titleEl = article.select("h1, h2, h3, h4").firstOrNull() ?: continue
            // Prefers a link inside the heading, then a rel=bookmark link anywhere in the article;
            // articles with neither are skipped.
            val linkEl  = titleEl.select("a").firstOrNull() ?: article.select("a[rel=bookmark]").firstOrNull() ?: continue
            val title   = titleEl.text()
            val link    = linkEl.absUrl("href")
            if (title.isBlank() || link.isBlank()) continue

            val imgEl = article.select("img").firstOrNull()
            val imageUrl: String? = if (imgEl != null) {
                imgEl.absUrl("data-lazy-src")
                    .ifBlank { imgEl.absUrl("data-src")
                        .ifBlank { imgEl.absUrl("src") } }
            } else null

            val excerptEl = article.select(".excerpt, .entry-summary, .post-excerpt, p").firstOrNull()
            val excerpt   = excerptEl?.text() ?: ""

            val catEl = article.select(".cat, .category, .cat-links a").firstOrNull()
            // A forced category from the tab always wins over the one printed in the article.
            val category = forcedCategory ?: catEl?.text() ?: "Вести"

            val dateEl = article.select("time").firstOrNull()
            // With a time element, only the date part of its datetime attribute is kept and
            // rewritten by formatIsoDate; otherwise the visible text of a date element is used as
            // is.
            val date = if (dateEl != null) {
                val dtStr = dateEl.attr("datetime")
                formatIsoDate(dtStr.substringBefore("T"))
            } else {
                article.select(".posted-on, .date").firstOrNull()?.text() ?: ""
            }

            // The epoch comes from the full datetime attribute, then from a Cyrillic date string
            // like those formatIsoDate produces, then from fallbackBase minus one second per
            // position, so undated items keep page order.
            val publishedEpochMs = dateEl?.let { parseEpochMsFromIso(it.attr("datetime")) }
                ?: parseEpochMsFromSerbianDate(date)
                ?: (fallbackBase - idx * 1000L)

            items.add(NewsItem(title, link, date, getShortExcerpt(excerpt), imageUrl, category, "", publishedEpochMs))
        }
        return items
    }

    private fun scrapeAlternative(doc: Document, forcedCategory: String?, limit: Int, page: Int): List<NewsItem> {
        val items = mutableListOf<NewsItem>()
        val fallbackBase = fallbackBaseEpochMs(page)
        val headings = doc.select("h2 a, h3 a, h4 a")
        for ((idx, el) in headings.take(limit).withIndex()) {
            val title = el.text()
            val link  = el.absUrl("href")
            // Skips short titles, links off the portal host and category links, which lead to
            // listings rather than posts.
            if (title.length <= 5 || !link.contains(PORTAL_HOST) || link.contains("category")) continue
            val parent = el.parent()
            var container: Element? = parent
            // Climbs from the heading's parent through at most four ancestors until one contains
            // an img; once found, the remaining iterations return early and leave container in
            // place.
            repeat(4) {
                if (container?.select("img")?.isNotEmpty() == true) return@repeat
                container = container?.parent()
            }
            val img = container?.select("img")?.firstOrNull()
            val imgSrc = if (img != null) {
                img.absUrl("data-lazy-src").ifBlank { img.absUrl("data-src").ifBlank { img.absUrl("src") } }
            } else null
            val summary = container?.select("p, .excerpt")?.firstOrNull()?.text() ?: ""
            // No date is read here, so the epoch always comes from fallbackBase minus one second
            // per heading index, skipped headings included.
            items.add(NewsItem(title, link, "", getShortExcerpt(summary), imgSrc, forcedCategory ?: "Вести", "", fallbackBase - idx * 1000L))
        }
        return items.distinctBy { it.link }
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    private fun safeNextText(parser: XmlPullParser): String {
        // A failed read yields an empty field instead of ending the whole parse.
        return try { parser.nextText() ?: "" } catch (ignored: Exception) { "" }
    }

    private fun cleanHtmlText(html: String): String {
        if (html.isBlank()) return ""
        val doc = Jsoup.parse(html)
        val text = doc.text()
        return getShortExcerpt(text)
    }

    private fun getShortExcerpt(text: String): String {
        // Splits after ., ! or ? followed by whitespace and keeps the first three sentences; the
        // result is cut at 350 characters with an ellipsis appended.
        val sentences = text.split(Regex("(?<=[.!?])\\s+"))
        val short = sentences.take(3).joinToString(" ")
        return if (short.length > 350) short.substring(0, 350) + "…" else short
    }

    private fun formatIsoDate(dt: String): String {
        if (dt.isBlank()) return ""
        // For example "2024-05-10" becomes "10. мај 2024."; a month number outside 1 to 12, or not
        // a number, leaves the month name empty.
        val parts = dt.split("-")
        if (parts.size == 3) {
            val months = listOf("", "јануар","фебруар","март","април","мај","јун","јул","август","септембар","октобар","новембар","децембар")
            val m = months.getOrNull(parts[1].toIntOrNull() ?: 0) ?: ""
            return "${parts[2]}. $m ${parts[0]}."
        }
        // Strings that do not split into exactly three parts are returned unchanged.
        return dt
    }

    private fun formatDate(raw: String): String {
        if (raw.isBlank()) return ""
        return try {
            // pubDate format: "Tue, 10 May 2024 12:00:00 +0200"
            val parts  = raw.split(" ")
            val day    = parts.getOrNull(1) ?: ""
            val month  = translateMonth(parts.getOrNull(2) ?: "")
            val year   = parts.getOrNull(3) ?: ""
            val time   = parts.getOrNull(4)?.take(5) ?: ""
            "$day. $month $year. u $time"
        } catch (e: Exception) { raw }
    }

    /**
     * Matches English three-letter month abbreviations case-insensitively; anything else passes
     * through untranslated.
     */
    private fun translateMonth(en: String) = when (en.lowercase()) {
        "jan" -> "јануар"; "feb" -> "фебруар"; "mar" -> "март"
        "apr" -> "април"; "may" -> "мај"; "jun" -> "јун"
        "jul" -> "јул"; "aug" -> "август"; "sep" -> "септембар"
        "oct" -> "октобар"; "nov" -> "новембар"; "dec" -> "децембар"
        else  -> en
    }

    private fun fallbackBaseEpochMs(page: Int): Long {
        val p = page.coerceAtLeast(1)
        // Keep per-page ordering even if site doesn't provide dates (spread across "days").
        val daysBack = (p - 1).toLong()
        // Page 1 starts at the current time and each later page steps back one day, so page 3
        // starts at now minus 172,800,000 ms.
        return System.currentTimeMillis() - daysBack * 24L * 60L * 60L * 1000L
    }

    private fun parseEpochMsFromIso(datetime: String): Long? {
        return try {
            // Instant.parse covers UTC forms ending in Z; if it throws, ZonedDateTime.parse is
            // tried for forms carrying an offset or zone.
            Instant.parse(datetime).toEpochMilli()
        } catch (e: DateTimeParseException) {
            try {
                ZonedDateTime.parse(datetime).toInstant().toEpochMilli()
            } catch (e: Exception) {
                null
            }
        }
    }

    private fun parseEpochMsFromPubDate(pubDate: String): Long? {
        return try {
            // RSS pubDate uses RFC 1123: "Tue, 10 May 2024 12:00:00 +0200"
            ZonedDateTime.parse(pubDate, DateTimeFormatter.RFC_1123_DATE_TIME)
                .toInstant()
                .toEpochMilli()
        } catch (e: Exception) {
            null
        }
    }

    private fun parseEpochMsFromSerbianDate(date: String): Long? {
        // Formatted like: "5. април 2026."
        val cleaned = date.trim().removeSuffix(".")
        val parts = cleaned.split(Regex("\\s+"))
        if (parts.size < 3) return null

        val day = parts[0].trim().removeSuffix(".").toIntOrNull() ?: return null
        // Lowercased with a Serbian locale so capitalized month names still match.
        val monthName = parts[1].trim().lowercase(Locale.forLanguageTag("sr"))
        val year = parts[2].trim().removeSuffix(".").toIntOrNull() ?: return null

        val month = when (monthName) {
            "јануар" -> 1
            "фебруар" -> 2
            "март" -> 3
            "април" -> 4
            "мај" -> 5
            "јун" -> 6
            "јул" -> 7
            "август" -> 8
            "септембар" -> 9
            "октобар" -> 10
            "новембар" -> 11
            "децембар" -> 12
            else -> return null
        }

        // Impossible dates such as day 31 of April make LocalDate.of throw, which becomes null;
        // valid ones resolve to midnight in the device's time zone.
        return try {
            LocalDate.of(year, month, day)
                .atStartOfDay(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli()
        } catch (e: Exception) {
            null
        }
    }
}
