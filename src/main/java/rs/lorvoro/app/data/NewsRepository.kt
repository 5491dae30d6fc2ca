package rs.lorvoro.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import rs.lorvoro.app.NewsTab
import rs.lorvoro.app.data.local.NewsDao

/**
 * Repository that fetches news through the parser and caches it in the local database.
 */
class NewsRepository(
    private val parser: RssParser,
    private val newsDao: NewsDao
) {
    /**
     * Reactive stream to observe the latest locally cached news.
     */
    val allNews: Flow<List<NewsItem>> = newsDao.getLatestNewsFlow(200)

    /**
     * Fetches the latest news and inserts them into the local database.
     * Returns true if any items were fetched and saved.
     */
    suspend fun refreshNews(): Boolean = withContext(Dispatchers.IO) {
        try {
            val freshNews = parser.fetchNews()
            // An empty fetch skips the insert, so the cached news stay as they are and false is
            // returned.
            if (freshNews.isNotEmpty()) {
                newsDao.insertAll(freshNews)
                true
            } else {
                false
            }
        } catch (e: Exception) {
            // Any failure is logged and turned into false, so callers cannot tell an error from an
            // empty result.
            e.printStackTrace()
            false
        }
    }

    /**
     * Fetches a specific page in a specific category and saves it to the database.
     */
    suspend fun loadMore(tab: NewsTab, page: Int): Boolean = withContext(Dispatchers.IO) {
        try {
            // Each call asks the parser for ten items of the given page.
            val items = parser.fetchCategoryPage(tab, page, 10)
            if (items.isNotEmpty()) {
                newsDao.insertAll(items)
                true
            } else {
                false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
