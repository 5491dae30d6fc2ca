/*
 * Stores and reads NewsItem rows in the news_items SQLite table through a RoomDatabase,
 * implementing NewsDao. Writes pass through one insert adapter that binds an item's eight fields
 * to positional parameters. Reads prepare a SELECT, look up column indexes by name, step through
 * the rows and rebuild each NewsItem in the same field order. The Flow variants are tied to the
 * news_items table, so Room re-runs their query after that table changes. The plain List variants
 * run once and block the calling thread. Each prepared statement is closed in a finally block,
 * whether the query succeeds or throws.
 */
package rs.lorvoro.app.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import rs.lorvoro.app.data.NewsItem

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "FunctionName", "LocalVariableName")
public class NewsDao_Impl(
  private val db: RoomDatabase,
) : NewsDao {
  /**
   * Shared by insertAll for every write. Because the statement is INSERT OR REPLACE, a row whose
   * key collides with an existing row replaces that row instead of failing the insert.
   */
  private val insertAdapterOfNewsItem: EntityInsertAdapter<NewsItem> = object :
      EntityInsertAdapter<NewsItem>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `news_items` (`title`,`link`,`pubDate`,`excerpt`,`imageUrl`,`category`,`author`,`fetchedAtEpochMs`) VALUES (?,?,?,?,?,?,?,?)"

    // Parameter positions are one-based and must follow the column order in createQuery.
    // Reordering either side without the other would store values in the wrong columns.
    protected override fun bind(statement: SQLiteStatement, entity: NewsItem) {
      statement.bindText(1, entity.title)
      statement.bindText(2, entity.link)
      statement.bindText(3, entity.pubDate)
      statement.bindText(4, entity.excerpt)
      // imageUrl is the only nullable field. A null value is bound with bindNull, because bindText
      // accepts only a non-null String.
      val _tmpImageUrl: String? = entity.imageUrl
      if (_tmpImageUrl == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpImageUrl)
      }
      statement.bindText(6, entity.category)
      statement.bindText(7, entity.author)
      // Stored as an integer. Every query in this class sorts on this column.
      statement.bindLong(8, entity.fetchedAtEpochMs)
    }
  }

  /**
   * Runs as a write inside one transaction (read-only false, in-transaction true), so if the
   * insert fails part-way the whole batch is rolled back. An empty list writes nothing.
   */
  public override suspend fun insertAll(news: List<NewsItem>): Unit = performSuspending(db, false,
      true) { _connection ->
    insertAdapterOfNewsItem.insert(_connection, news)
  }

  /**
   * Emits up to limit items, newest first by fetchedAtEpochMs. The query runs again whenever
   * news_items is invalidated, for example by insertAll or deleteAll. The order of rows with equal
   * fetchedAtEpochMs is not defined. Example: with 12 rows and limit 5, each emission holds the 5
   * rows with the largest timestamps.
   */
  public override fun getLatestNewsFlow(limit: Int): Flow<List<NewsItem>> {
    val _sql: String = "SELECT * FROM news_items ORDER BY fetchedAtEpochMs DESC LIMIT ?"
    return createFlow(db, false, arrayOf("news_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds the only placeholder, the LIMIT value, at index 1. SQLite returns no rows for a
        // limit of 0 and treats a negative limit as no limit.
        _stmt.bindLong(_argIndex, limit.toLong())
        // SELECT * returns columns in table order, so each index is resolved by name rather than
        // by assumed position. The lookup throws if a column is missing.
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfLink: Int = getColumnIndexOrThrow(_stmt, "link")
        val _columnIndexOfPubDate: Int = getColumnIndexOrThrow(_stmt, "pubDate")
        val _columnIndexOfExcerpt: Int = getColumnIndexOrThrow(_stmt, "excerpt")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfFetchedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "fetchedAtEpochMs")
        val _result: MutableList<NewsItem> = mutableListOf()
        // step returns true once for each row and false when the rows are exhausted. An empty
        // table therefore yields an empty list, not null.
        while (_stmt.step()) {
          val _item: NewsItem
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpLink: String
          _tmpLink = _stmt.getText(_columnIndexOfLink)
          val _tmpPubDate: String
          _tmpPubDate = _stmt.getText(_columnIndexOfPubDate)
          val _tmpExcerpt: String
          _tmpExcerpt = _stmt.getText(_columnIndexOfExcerpt)
          // The column is checked for NULL first, so a missing image comes back as null instead of
          // being read as text.
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpFetchedAtEpochMs: Long
          _tmpFetchedAtEpochMs = _stmt.getLong(_columnIndexOfFetchedAtEpochMs)
          // The arguments are passed by position and must match the parameter order of the
          // NewsItem constructor.
          _item =
              NewsItem(_tmpTitle,_tmpLink,_tmpPubDate,_tmpExcerpt,_tmpImageUrl,_tmpCategory,_tmpAuthor,_tmpFetchedAtEpochMs)
          _result.add(_item)
        }
        _result
      } finally {
        // Releases the statement on both the normal path and the exception path, so a failed read
        // does not leave it open.
        _stmt.close()
      }
    }
  }

  /**
   * Applies the same query and row mapping as getLatestNewsFlow, but runs once, read-only and
   * outside a transaction, and blocks the caller until the list is built.
   */
  public override fun getLatestNews(limit: Int): List<NewsItem> {
    val _sql: String = "SELECT * FROM news_items ORDER BY fetchedAtEpochMs DESC LIMIT ?"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfLink: Int = getColumnIndexOrThrow(_stmt, "link")
        val _columnIndexOfPubDate: Int = getColumnIndexOrThrow(_stmt, "pubDate")
        val _columnIndexOfExcerpt: Int = getColumnIndexOrThrow(_stmt, "excerpt")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfFetchedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "fetchedAtEpochMs")
        val _result: MutableList<NewsItem> = mutableListOf()
        while (_stmt.step()) {
          val _item: NewsItem
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpLink: String
          _tmpLink = _stmt.getText(_columnIndexOfLink)
          val _tmpPubDate: String
          _tmpPubDate = _stmt.getText(_columnIndexOfPubDate)
          val _tmpExcerpt: String
          _tmpExcerpt = _stmt.getText(_columnIndexOfExcerpt)
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpFetchedAtEpochMs: Long
          _tmpFetchedAtEpochMs = _stmt.getLong(_columnIndexOfFetchedAtEpochMs)
          _item =
              NewsItem(_tmpTitle,_tmpLink,_tmpPubDate,_tmpExcerpt,_tmpImageUrl,_tmpCategory,_tmpAuthor,_tmpFetchedAtEpochMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Has no LIMIT, so every emission carries the whole table, newest first. It re-emits after
   * writes to news_items.
   */
  public override fun getAllNewsFlow(): Flow<List<NewsItem>> {
    val _sql: String = "SELECT * FROM news_items ORDER BY fetchedAtEpochMs DESC"
    return createFlow(db, false, arrayOf("news_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfLink: Int = getColumnIndexOrThrow(_stmt, "link")
        val _columnIndexOfPubDate: Int = getColumnIndexOrThrow(_stmt, "pubDate")
        val _columnIndexOfExcerpt: Int = getColumnIndexOrThrow(_stmt, "excerpt")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfFetchedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "fetchedAtEpochMs")
        val _result: MutableList<NewsItem> = mutableListOf()
        while (_stmt.step()) {
          val _item: NewsItem
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpLink: String
          _tmpLink = _stmt.getText(_columnIndexOfLink)
          val _tmpPubDate: String
          _tmpPubDate = _stmt.getText(_columnIndexOfPubDate)
          val _tmpExcerpt: String
          _tmpExcerpt = _stmt.getText(_columnIndexOfExcerpt)
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpFetchedAtEpochMs: Long
          _tmpFetchedAtEpochMs = _stmt.getLong(_columnIndexOfFetchedAtEpochMs)
          _item =
              NewsItem(_tmpTitle,_tmpLink,_tmpPubDate,_tmpExcerpt,_tmpImageUrl,_tmpCategory,_tmpAuthor,_tmpFetchedAtEpochMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads the whole table once, newest first, and blocks the caller. It uses the same row mapping
   * as the other reads.
   */
  public override fun getAllNews(): List<NewsItem> {
    val _sql: String = "SELECT * FROM news_items ORDER BY fetchedAtEpochMs DESC"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfLink: Int = getColumnIndexOrThrow(_stmt, "link")
        val _columnIndexOfPubDate: Int = getColumnIndexOrThrow(_stmt, "pubDate")
        val _columnIndexOfExcerpt: Int = getColumnIndexOrThrow(_stmt, "excerpt")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfFetchedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "fetchedAtEpochMs")
        val _result: MutableList<NewsItem> = mutableListOf()
        while (_stmt.step()) {
          val _item: NewsItem
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpLink: String
          _tmpLink = _stmt.getText(_columnIndexOfLink)
          val _tmpPubDate: String
          _tmpPubDate = _stmt.getText(_columnIndexOfPubDate)
          val _tmpExcerpt: String
          _tmpExcerpt = _stmt.getText(_columnIndexOfExcerpt)
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpFetchedAtEpochMs: Long
          _tmpFetchedAtEpochMs = _stmt.getLong(_columnIndexOfFetchedAtEpochMs)
          _item =
              NewsItem(_tmpTitle,_tmpLink,_tmpPubDate,_tmpExcerpt,_tmpImageUrl,_tmpCategory,_tmpAuthor,_tmpFetchedAtEpochMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A single step runs the DELETE, inside a write transaction. Observers created by the Flow
   * methods then re-query and emit an empty list.
   */
  public override suspend fun deleteAll(): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM news_items"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reports the converter classes this DAO needs. The list is empty because every field is stored
   * directly as text or as an integer.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
