/*
 * Produces the screen state for a tabbed news list. The repository's item stream is combined with
 * the selected tab, a pending error, the refresh flag and per-tab visible counts into one
 * NewsUiState, whose items are filtered by normalized category and capped at that tab's count.
 * loadNews runs once on construction; it resets paging and counts, then refreshes.
 * loadMoreForActiveTab asks for the active tab's next page and raises its visible count by 10.
 * Both methods return early while a refresh is running, and load-more also returns early while a
 * load-more is running.
 */
package rs.lorvoro.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import rs.lorvoro.app.data.NewsItem
import rs.lorvoro.app.data.NewsRepository

class NewsViewModel(
    private val repository: NewsRepository
) : ViewModel() {

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing

    private val _selectedTab = MutableStateFlow(NewsTab.LATEST)
    val selectedTab: StateFlow<NewsTab> = _selectedTab

    /**
     * Not exposed directly; it reaches the UI only as NewsUiState.Error, which is produced only
     * when the item list is empty.
     */
    private val _errorResId = MutableStateFlow<Int?>(null)

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore

    // Per-tab visible counts - persist when switching tabs
    private val _visibleCount = MutableStateFlow(
        NewsTab.values().associateWith { 10 }
    )

    // Per-tab next page numbers for loadMoreForActiveTab
    private val _nextPage = MutableStateFlow(
        NewsTab.values().associateWith { 2 }
    )

    /**
     * Loading wins only when there are no items and a refresh is running, and Error only when
     * there are no items and an error is set. Anything else is Success, so cached items hide a
     * failed refresh. WhileSubscribed(5_000) keeps the upstream running for five seconds after the
     * last collector leaves.
     */
    val uiState: StateFlow<NewsUiState> =
        combine(
            repository.allNews,
            _selectedTab,
            _errorResId.onStart { emit(null) },
            _isRefreshing,
            _visibleCount
        ) { allItems, tab, errorResId, isRefreshing, visibleCount ->
            when {
                allItems.isEmpty() && isRefreshing -> NewsUiState.Loading
                allItems.isEmpty() && errorResId != null -> NewsUiState.Error(errorResId)
                else -> applyFilter(allItems, tab, visibleCount[tab] ?: 10)
            }
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = NewsUiState.Loading
        )

    init {
        loadNews()
    }

    fun loadNews() {
        // A second call during a refresh is dropped rather than queued.
        if (_isRefreshing.value) return

        viewModelScope.launch {
            _isRefreshing.value = true
            _errorResId.value = null
            // Counts go back to 10 and pages back to 2, so paging restarts from the beginning
            // after each refresh.
            _visibleCount.value = _visibleCount.value.mapValues { 10 }
            _nextPage.value = _nextPage.value.mapValues { 2 }

            val success = repository.refreshNews()
            if (!success) {
                // The cached items stay in place; this message only appears when the list is
                // empty.
                _errorResId.value = R.string.error_loading_latest_showing_cached
            }
            _isRefreshing.value = false
        }
    }

    fun setTab(tab: NewsTab) {
        _selectedTab.value = tab
    }

    fun loadMoreForActiveTab() {
        // Refresh and load-more never overlap, and repeated load-more taps are ignored while one
        // is running.
        if (_isRefreshing.value || _isLoadingMore.value) return

        // The tab is read before launching, so switching tabs mid-request still credits the tab
        // that asked.
        val tab = _selectedTab.value
        viewModelScope.launch {
            _isLoadingMore.value = true

            // Page 2 is the first page loadMore fetches. For example, the first call requests 2
            // and, on success, stores 3.
            val nextPage = _nextPage.value[tab] ?: 2
            val success = repository.loadMore(tab, nextPage)
            if (success) {
                // Increment page for next time
                _nextPage.value = _nextPage.value.toMutableMap().apply {
                    put(tab, nextPage + 1)
                }
                // Show more current items
                _visibleCount.value = _visibleCount.value.toMutableMap().apply {
                    put(tab, (get(tab) ?: 10) + 10)
                }
            } else {
                // Nothing loaded - still show more current items
                _visibleCount.value = _visibleCount.value.toMutableMap().apply {
                    put(tab, (get(tab) ?: 10) + 10)
                }
            }

            _isLoadingMore.value = false
        }
    }

    private fun applyFilter(
        allItems: List<NewsItem>,
        tab: NewsTab,
        limit: Int
    ): NewsUiState.Success {
        // The limit applies after filtering, so it counts only matching items. With 25 matches and
        // a limit of 10, 10 are shown.
        val filtered = allItems.filter { matchesTab(it, tab) }
        val displayed = filtered.take(limit)
        return NewsUiState.Success(displayed)
    }

    private fun matchesTab(item: NewsItem, tab: NewsTab): Boolean {
        val normalized = normalizeCategory(item.category)
        return when (tab) {
            NewsTab.LATEST -> normalized == "najnovije"
            // Several normalized categories map to the SERBIA tab; any category not listed under a
            // tab is never shown.
            NewsTab.SERBIA -> normalized in setOf(
                "srbija",
                "politika",
                "drustvo",
                "društvo",
                "region",
                "hronika",
                "crna hronika",
                "ekonomija",
                "privreda"
            )
            NewsTab.SPORT -> normalized == "sport"
            NewsTab.CULTURE -> normalized == "kultura"
        }
    }

    /**
     * Cyrillic and Latin stems are both matched, and the first matching branch wins. For example,
     * " Sport Srbija " becomes "sport" and lands on SPORT, not SERBIA. Unmatched input comes back
     * trimmed and lowercased.
     */
    private fun normalizeCategory(raw: String): String {
        val lower = raw.trim().lowercase()
        return when {
            "најнов" in lower || "najnov" in lower -> "najnovije"
            "спорт" in lower || "sport" in lower -> "sport"
            "култур" in lower || "kultur" in lower || "cultur" in lower -> "kultura"
            "србиј" in lower || "srb" in lower || "serb" in lower -> "srbija"
            "полит" in lower || "politi" in lower -> "politika"
            "друштв" in lower || "društv" in lower || "drustv" in lower -> "drustvo"
            "регион" in lower || "region" in lower -> "region"
            "хроник" in lower || "hronik" in lower -> "hronika"
            "црна хроник" in lower || "crna hronik" in lower -> "crna hronika"
            "економ" in lower || "ekonom" in lower -> "ekonomija"
            "привред" in lower || "privred" in lower -> "privreda"
            else -> lower
        }
    }

    class Factory(
        private val repository: NewsRepository
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Only NewsViewModel or its supertypes can be created; any other class throws.
            if (modelClass.isAssignableFrom(NewsViewModel::class.java)) {
                @Suppress("UNCHECKED_CAST")
                return NewsViewModel(repository) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
