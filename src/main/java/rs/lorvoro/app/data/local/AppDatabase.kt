/*
 * Room database holding one table, NewsItem rows in news_items. getDatabase builds it from the
 * application context under the file name lorvoro_news.db.
 */
package rs.lorvoro.app.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import rs.lorvoro.app.data.NewsItem

/**
 * Version 1. getDatabase passes no migrations to the builder.
 */
@Database(entities = [NewsItem::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun newsDao(): NewsDao

    companion object {
        /**
         * Builds the database; LorvoroApplication keeps the one instance of its process.
         */
        fun getDatabase(context: Context): AppDatabase =
            Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "lorvoro_news.db")
                .build()
    }
}
