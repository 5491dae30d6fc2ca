package rs.lorvoro.app.data

/**
 * Callers may omit author and fetch time; they default to empty and zero.
 */
data class NewsItem(
    val title: String,
    val link: String,
    val pubDate: String,
    val excerpt: String,
    val imageUrl: String?,
    val category: String,
    val author: String = "",
    val fetchedAtEpochMs: Long = 0L
)
