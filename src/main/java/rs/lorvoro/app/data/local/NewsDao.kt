/*
 * Reads and writes news_items with the newest fetchedAtEpochMs first. The Flow queries emit again
 * after each change to the table. The List queries block, so Room refuses to run them on the main
 * thread.
 */
package rs.lorvoro.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import rs.lorvoro.app.data.NewsItem

@Dao
interface NewsDao {
    /**
     * A row whose link already exists replaces the stored row and moves to the position of its new
     * fetchedAtEpochMs.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(news: List<NewsItem>)

    @Query("SELECT * FROM news_items ORDER BY fetchedAtEpochMs DESC LIMIT :limit")
    fun getLatestNewsFlow(limit: Int): Flow<List<NewsItem>>

    @Query("SELECT * FROM news_items ORDER BY fetchedAtEpochMs DESC LIMIT :limit")
    fun getLatestNews(limit: Int): List<NewsItem>

    @Query("SELECT * FROM news_items ORDER BY fetchedAtEpochMs DESC")
    fun getAllNewsFlow(): Flow<List<NewsItem>>

    @Query("SELECT * FROM news_items ORDER BY fetchedAtEpochMs DESC")
    fun getAllNews(): List<NewsItem>

    @Query("DELETE FROM news_items")
    suspend fun deleteAll()
}
