package rs.lorvoro.app

import android.app.Application

import rs.lorvoro.app.data.NewsRepository
import rs.lorvoro.app.data.RssParser
import rs.lorvoro.app.data.local.AppDatabase

class LorvoroApplication : Application() {
    // Lazy initialization of database and repository to ensure they are initialized with the app context
    val database by lazy { AppDatabase.getDatabase(this) }

    /**
     * The first access here also initializes the database lazy, so both are created on first use.
     */
    val repository by lazy {
        NewsRepository(RssParser(), database.newsDao())
    }

    override fun onCreate() {
        super.onCreate()
    }
}
