/*
 * Builds the news screen and keeps it in step with NewsViewModel. onCreate gets the view model
 * through a factory that wraps the application's repository, then builds the widget tree once.
 * onStart launches a coroutine that combines four of the view model's flows and calls render on
 * each change, and onStop cancels it. render recolours the tab buttons and rebuilds the content
 * column from scratch on every call.
 */
package rs.lorvoro.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * The news screen: header, the four tabs in NewsTab's order and the selected tab's state, built
 * in code from the framework's widgets. The state is shown while the activity is started.
 */
class MainActivity : Activity(), ViewModelStoreOwner {

    /**
     * The activity creates its own store and clears it in onDestroy, so each activity object,
     * including a recreated one, gets its own NewsViewModel.
     */
    override val viewModelStore = ViewModelStore()

    /**
     * Main-dispatcher scope, because render touches views. onDestroy cancels it.
     */
    private val scope = MainScope()
    /**
     * The rendering collector, kept so that onStop can cancel it while the scope stays usable for
     * the next onStart.
     */
    private var showing: Job? = null

    private lateinit var viewModel: NewsViewModel
    private lateinit var refresh: ImageButton
    private lateinit var refreshing: ProgressBar
    private lateinit var tabs: List<Button>
    private lateinit var content: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val repository = (application as LorvoroApplication).repository
        // Returns the NewsViewModel already held in viewModelStore, or creates one through the
        // factory.
        viewModel = ViewModelProvider(this, NewsViewModel.Factory(repository))[NewsViewModel::class.java]

        val header = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        header.addView(ImageView(this).apply {
            setImageResource(R.drawable.header_illustration)
            contentDescription = getString(R.string.header_illustration_desc)
        })
        val names = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        names.addView(text(getString(R.string.app_name), 22f, bold = true))
        names.addView(text(getString(R.string.app_subtitle), 13f))
        // A width of 0 with weight 1 gives the title column the leftover width, which pushes the
        // spinner and the refresh button to the right edge.
        header.addView(names, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        refreshing = ProgressBar(this)
        header.addView(refreshing)
        refresh = ImageButton(this).apply {
            setImageResource(android.R.drawable.ic_popup_sync)
            contentDescription = getString(R.string.refresh_desc)
            setOnClickListener { viewModel.loadNews() }
        }
        header.addView(refresh)

        val tabRow = LinearLayout(this)
        // These labels are looked up by ordinal, so the list must follow NewsTab's order and needs
        // one label per tab. A tab without a label throws IndexOutOfBoundsException here.
        val labels = listOf(R.string.tab_latest, R.string.tab_serbia, R.string.tab_sport, R.string.tab_culture)
        // Each button's index in this list equals its tab's ordinal, and render relies on that to
        // highlight the selected tab.
        tabs = NewsTab.values().map { tab ->
            button(labels[tab.ordinal]) { viewModel.setTab(tab) }
                .also { it.textSize = 12f; tabRow.addView(it, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)) }
        }

        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val screen = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        screen.addView(header)
        screen.addView(tabRow)
        // A height of 0 with weight 1 makes the scrolling area fill the space left below the
        // header and the tab row.
        screen.addView(ScrollView(this).apply { addView(content) }, LinearLayout.LayoutParams(WRAP_CONTENT, 0, 1f))
        screen.setBackgroundColor(Color.WHITE)
        setContentView(screen)
    }

    override fun onStart() {
        super.onStart()
        showing = scope.launch {
            // combine emits only after all four flows have produced a value. After that it emits
            // on any change, passing the latest value of each flow. render runs inside the
            // transform, and collect() only drives the flow.
            combine(viewModel.uiState, viewModel.selectedTab, viewModel.isRefreshing, viewModel.isLoadingMore) {
                state, tab, isRefreshing, isLoadingMore -> render(state, tab, isRefreshing, isLoadingMore)
            }.collect()
        }
    }

    override fun onStop() {
        // Stops rendering while the activity is stopped. onStart launches a new collector.
        showing?.cancel()
        super.onStop()
    }

    override fun onDestroy() {
        // Cancels the coroutines first. Clearing the store then calls onCleared on the view model.
        scope.cancel()
        viewModelStore.clear()
        super.onDestroy()
    }

    private fun render(state: NewsUiState, tab: NewsTab, isRefreshing: Boolean, isLoadingMore: Boolean) {
        // The spinner and the refresh button swap places, so the refresh button is gone while a
        // refresh runs.
        refreshing.visibility = if (isRefreshing) View.VISIBLE else View.GONE
        refresh.visibility = if (isRefreshing) View.GONE else View.VISIBLE
        tabs.forEachIndexed { index, button ->
            val selected = index == tab.ordinal
            button.setBackgroundColor(if (selected) getColor(R.color.lorvoro_red) else Color.LTGRAY)
            button.setTextColor(if (selected) Color.WHITE else Color.BLACK)
        }
        // Every render discards and recreates the item views.
        content.removeAllViews()
        when (state) {
            NewsUiState.Loading -> content.addView(text(getString(R.string.loading_news)))
            is NewsUiState.Error -> {
                content.addView(text(getString(R.string.error_loading), bold = true))
                content.addView(text(getString(state.messageResId)))
                content.addView(button(R.string.try_again) { viewModel.loadNews() })
            }
            is NewsUiState.Success -> {
                // An empty Success shows only the notice, without a load-more button.
                if (state.items.isEmpty()) {
                    content.addView(text(getString(R.string.no_news_in_category)))
                } else {
                    for (item in state.items) {
                        content.addView(text(item.title, 17f, bold = true))
                        // For example, "Спорт" and "17. децембар 2026." give "Спорт · 17. децембар
                        // 2026.".
                        content.addView(text("${item.category} · ${item.pubDate}", 12f))
                        content.addView(text(item.excerpt))
                        content.addView(button(R.string.more_info) {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.link)))
                        })
                    }
                    // Disabled while a load-more runs, so a second tap cannot start another. The
                    // next render after loading ends enables it again.
                    content.addView(button(R.string.load_more) { viewModel.loadMoreForActiveTab() }
                        .apply { isEnabled = !isLoadingMore })
                }
            }
        }
    }

    /**
     * Here textSize is in sp, while setPadding takes pixels.
     */
    private fun text(value: String, size: Float = 15f, bold: Boolean = false) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(Color.BLACK)
        if (bold) setTypeface(typeface, Typeface.BOLD)
        setPadding(16, 8, 16, 8)
    }

    private fun button(label: Int, onClick: () -> Unit) = Button(this).apply {
        text = getString(label)
        setOnClickListener { onClick() }
    }
}
