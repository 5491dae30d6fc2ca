/*
 * Checks NewsViewModel against the local portal, using the app's own repository and database.
 * refreshedModel keeps uiState collected in viewModelScope and waits for the first refresh to end.
 * shown switches the tab and turns the looper until that tab's Success list is long enough. The
 * tests cover a full refresh, the feed fallback, paging, retrying a failed page and how category
 * labels sort into tabs.
 */
package rs.lorvoro.app

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lorvoro.app.data.NewsItem

@RunWith(RobolectricTestRunner::class)
class NewsViewModelTest {

    private val app get() = RuntimeEnvironment.getApplication() as LorvoroApplication

    /** The app's own view model, watched as the screen watches it, after its first refresh. */
    private fun refreshedModel(): NewsViewModel {
        val model = NewsViewModel(app.repository)
        model.viewModelScope.launch { model.uiState.collect {} }
        idleUntil { !model.isRefreshing.value }
        return model
    }

    /** The tab's items once at least [atLeast] of them show (the cache reaches the screen a moment later). */
    private fun NewsViewModel.shown(tab: NewsTab, atLeast: Int = 1): List<NewsItem> {
        setTab(tab)
        // Any state other than Success counts as -1. So with atLeast = 0, a Loading state keeps
        // the loop waiting, while an empty Success passes.
        idleUntil { ((uiState.value as? NewsUiState.Success)?.items?.size ?: -1) >= atLeast }
        return (uiState.value as NewsUiState.Success).items
    }

    @Test
    fun refreshStoresAllFourCategoriesAndLatestShowsItsTen() {
        val portal = startPortal()
        val model = refreshedModel()
        val latest = model.shown(NewsTab.LATEST, 10)
        assertEquals(10, latest.size)
        assertEquals("Звезда славила у дербију", latest[0].title)
        assertEquals("17. децембар 2026.", latest[0].pubDate)
        assertEquals("Спорт", model.shown(NewsTab.SPORT)[0].category)
        assertEquals("Србија", model.shown(NewsTab.SERBIA)[0].category)
        assertEquals("Култура", model.shown(NewsTab.CULTURE)[0].category)
        portal.stop(0)
    }

    @Test
    fun rssFallbackWhenEveryListingFails() {
        val portal = startPortal(listingsDown = true)
        val base = "http://127.0.0.1:${portal.address.port}/"
        val model = refreshedModel()
        val sport = model.shown(NewsTab.SPORT, 10)
        // The feed's items fill the category tabs, but Latest stays empty.
        assertTrue(model.shown(NewsTab.LATEST, 0).isEmpty())
        // Post 1 carries its image in media:content.
        assertEquals("${base}slike/vest-1.jpg", sport[0].imageUrl)
        // Feed dates keep their time of day after "u".
        assertEquals("17. децембар 2026. u 21:00", sport[0].pubDate)
        // Post 2's description is one short sentence; its image and whole text are in content:encoded.
        val serbia = model.shown(NewsTab.SERBIA)[0]
        assertEquals("${base}slike/vest-2.jpg", serbia.imageUrl)
        assertEquals("Нацрт предвиђа већа улагања у путеве. Расправа у скупштини почиње следеће недеље.", serbia.excerpt)
        assertEquals("Редакција", serbia.author)
        portal.stop(0)
    }

    @Test
    fun loadMoreBringsTheActiveTabsNextPage() {
        val portal = startPortal()
        val model = refreshedModel()
        val before = model.shown(NewsTab.SPORT).map { it.link }
        model.loadMoreForActiveTab()
        idleUntil { !model.isLoadingMore.value }
        // Waits for at least two items beyond the first page.
        val after = model.shown(NewsTab.SPORT, before.size + 2).map { it.link }
        val page2 = listOf("sport/vest-31/", "sport/vest-34/")
        assertTrue(page2.none { p -> before.any { it.endsWith(p) } })
        assertTrue(page2.all { p -> after.any { it.endsWith(p) } })
        // The first page keeps its place and order at the front, and page two is added after it.
        assertEquals(before, after.take(before.size))
        portal.stop(0)
    }

    @Test
    fun aFailedPageIsAskedForAgain() {
        // Only /najnovije/ is served, so the first request for page 2 answers 404.
        val portal = PagePortal(mutableMapOf("/najnovije/" to article("/vest-1/", "Вест број 1")))
        val model = refreshedModel()
        model.loadMoreForActiveTab()
        idleUntil { !model.isLoadingMore.value }
        // This page is served only after the failed attempt, so the next loadMore has to ask for
        // page 2 again.
        portal.pages["/najnovije/page/2/"] = article("/vest-2/", "Вест број 2")
        model.loadMoreForActiveTab()
        idleUntil { !model.isLoadingMore.value }
        assertEquals(2, portal.asked.count { it == "/najnovije/page/2/" })
        assertEquals(listOf("Вест број 1", "Вест број 2"), model.shown(NewsTab.LATEST, 2).map { it.title })
        portal.server.stop(0)
    }

    @Test
    fun categoryLabelsInLatinAndCyrillicMapToTabs() {
        val labels = listOf("Најновије", "Najnovije vesti", "Politika", "ДРУШТВО", "Crna hronika", "Привреда",
            "Srbija", "Sport", "СПОРТ", "Kultura", "Culture", "Вести", "Svet")
        runBlocking {
            // These rows are cached before the model exists. fetchedAtEpochMs = 100 - i keeps them
            // in label order. The empty portal answers 404 to every request, so only these rows
            // show.
            app.database.newsDao().insertAll(labels.mapIndexed { i, label ->
                NewsItem(label, "http://x/$i", "", "", null, label, "", 100L - i)
            })
        }
        val portal = PagePortal()
        val model = refreshedModel()
        // The exact lists in this test leave "Вести" and "Svet" out of all four tabs.
        assertEquals(listOf("Најновије", "Najnovije vesti"), model.shown(NewsTab.LATEST, 2).map { it.title })
        assertEquals(listOf("Politika", "ДРУШТВО", "Crna hronika", "Привреда", "Srbija"),
            model.shown(NewsTab.SERBIA).map { it.title })
        assertEquals(listOf("Sport", "СПОРТ"), model.shown(NewsTab.SPORT).map { it.title })
        assertEquals(listOf("Kultura", "Culture"), model.shown(NewsTab.CULTURE).map { it.title })
        portal.server.stop(0)
    }
}
