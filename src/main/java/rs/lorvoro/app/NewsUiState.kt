/*
 * Sealed hierarchy: each news state is exactly one of three cases: loading, loaded items, or
 * error.
 */
package rs.lorvoro.app

import androidx.annotation.StringRes

import rs.lorvoro.app.data.NewsItem

sealed class NewsUiState {
    object Loading : NewsUiState()
    data class Success(val items: List<NewsItem>) : NewsUiState()
    data class Error(@StringRes val messageResId: Int) : NewsUiState()
}
