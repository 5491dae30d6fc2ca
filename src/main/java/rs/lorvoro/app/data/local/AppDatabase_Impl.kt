/*
 * Supplies the Room runtime with its schema and DAO by hand. On first open the open delegate
 * creates news_items and room_master_table, and on every open it starts the invalidation tracker.
 * The tracker watches news_items, which lets NewsDao_Impl's Flow queries emit again after a write.
 * newsDao() hands out one NewsDao_Impl per database, made lazily on first use.
 */
package rs.lorvoro.app.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.Lazy
import kotlin.reflect.KClass

/**
 * Written in the style of Room's generated code: no Room compiler runs in this build, and
 * Room.databaseBuilder(...).build() loads this class by reflection.
 */
@Suppress("UNCHECKED_CAST", "FunctionName", "LocalVariableName")
public class AppDatabase_Impl : AppDatabase() {
  private val _newsDao: Lazy<NewsDao> = lazy {
    NewsDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1, followed by the identity hash twice. The hash must equal the one that
    // createAllTables writes into room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "5f33f117842bd3f2e51c9f10ede3ddcb", "5f33f117842bd3f2e51c9f10ede3ddcb") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The columns mirror NewsItem. link is the primary key, which is what lets the DAO's
        // REPLACE inserts overwrite a row by link. imageUrl is the one nullable column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `news_items` (`title` TEXT NOT NULL, `link` TEXT NOT NULL, `pubDate` TEXT NOT NULL, `excerpt` TEXT NOT NULL, `imageUrl` TEXT, `category` TEXT NOT NULL, `author` TEXT NOT NULL, `fetchedAtEpochMs` INTEGER NOT NULL, PRIMARY KEY(`link`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5f33f117842bd3f2e51c9f10ede3ddcb')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Drops news_items but leaves room_master_table in place.
        connection.execSQL("DROP TABLE IF EXISTS `news_items`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts change tracking on this connection. The Flow queries depend on it to re-emit.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Reports the schema as valid without reading the connection.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult = RoomOpenDelegate.ValidationResult(true, null)
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "news_items")
  }

  public override fun clearAllTables() {
    // false means no foreign keys need checking. Only news_items is emptied.
    super.performClear(false, "news_items")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The DAO's required type converters are taken from NewsDao_Impl.
    _typeConvertersMap.put(NewsDao::class, NewsDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun newsDao(): NewsDao = _newsDao.value
}
