/*
 * Describes one cached news article as a Room row in the news_items table.
 */
package rs.lorvoro.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The link is the primary key, so at most one row per link; author and fetch time default to empty
 * and zero.
 */
@Entity(tableName = "news_items")
data class NewsItem(
    val title: String,
    @PrimaryKey val link: String,
    val pubDate: String,
    val excerpt: String,
    val imageUrl: String?,
    val category: String,
    val author: String = "",
    val fetchedAtEpochMs: Long = 0L
)
