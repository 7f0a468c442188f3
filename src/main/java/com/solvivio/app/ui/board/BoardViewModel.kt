/*
 * Holds the leaderboard screen state in one StateFlow and reloads ranked rows whenever the window,
 * sort or filters change. Repository.window and Repository.selected are shared with other code:
 * window changes arrive through a collector and trigger a reset load, while the expanded row is
 * mirrored back to selected. Each load cancels the previous request, shows any cached first page
 * right away for non-pull resets, then fetches one page of PAGE_SIZE rows and either replaces or
 * appends them. Failures keep the current rows and set a user-facing error.
 */
package com.solvivio.app.ui.board

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solvivio.app.data.Analytics
import com.solvivio.app.data.Api
import com.solvivio.app.data.Filters
import com.solvivio.app.data.LeaderboardResponse
import com.solvivio.app.data.Repository
import com.solvivio.app.data.userMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Drives the leaderboard: window/sort/filter state, the ranked-rows query, and the active time
 *  window read from the repository. Loading shows a cached copy instantly (stale-while-revalidate)
 *  and refreshes in the background. */
class BoardViewModel : ViewModel() {
    private val api = Repository.api

    private val _state = MutableStateFlow(BoardState())
    val state: StateFlow<BoardState> = _state
    /**
     * The one in-flight fetch; load cancels it before starting another so an older request is not
     * left running alongside a newer one.
     */
    private var job: Job? = null

    init {
        viewModelScope.launch {
            // setWindow only writes the repository value; the reload happens here, for each
            // collected window including the first one.
            Repository.window.collect { w ->
                _state.update { it.copy(window = w) }
                load(reset = true)
            }
        }
        viewModelScope.launch { Repository.selected.collect { s -> _state.update { it.copy(expanded = s) } } }
    }

    fun setWindow(window: String) {
        Analytics.event("change_window", "window" to window, "screen" to "board")
        Repository.window.value = window
    }

    fun sortBy(column: BoardColumn) {
        Analytics.event("sort_board", "column" to column.sortKey)
        _state.update {
            // Picking the same column flips the direction and picking a new column starts at desc,
            // so clicking one column three times goes desc, asc, desc.
            val next = if (it.sort == column.sortKey) (if (it.order == "desc") "asc" else "desc") else "desc"
            it.copy(sort = column.sortKey, order = next, expanded = null)
        }
        load(reset = true)
    }

    fun toggleExpanded(symbol: String) {
        val next = if (_state.value.expanded == symbol) null else symbol
        if (next != null) Analytics.event("select_ticker", "symbol" to next, "source" to "board")
        _state.update { it.copy(expanded = next) }
        Repository.selected.value = next
    }

    fun showFilters(show: Boolean) = _state.update { it.copy(showFilters = show) }
    fun applyFilters(filters: Filters) {
        Analytics.event("apply_filters", "count" to filters.count)
        _state.update { it.copy(filters = filters, expanded = null, showFilters = false) }; load(reset = true)
    }
    fun clearFilters() = applyFilters(Filters())

    fun refresh() = load(reset = true, pull = true)

    fun loadMore() {
        val s = _state.value
        // Skips while any load is running or after the server reported no more pages, so scrolling
        // does not queue duplicate page requests.
        if (s.loading || !s.hasMore) return
        load(reset = false)
    }

    /**
     * Every input that changes the result is part of the key, so different sorts or filters get
     * separate cache entries.
     */
    private fun cacheKey(s: BoardState, offset: Int) =
        "leaderboard|${s.window}|${s.sort}|${s.order}|${s.filters.toQuery() ?: ""}|$offset"

    private fun load(reset: Boolean, pull: Boolean = false) {
        job?.cancel()
        val s = _state.value
        val offset = if (reset) 0 else s.rows.size
        // Only non-pull resets read the cache; pull-to-refresh and pagination always go to the
        // network.
        val store = if (reset && !pull) Repository.cache else null

        val cached = store?.get(cacheKey(s, 0))
        // A cached page that fails to decode is ignored, and the network load below still runs.
        if (cached != null) runCatching {
            Api.json.decodeFromString(LeaderboardResponse.serializer(), cached.json)
        }.getOrNull()?.let { r ->
            Repository.remember(r.tickers)
            _state.update { it.copy(rows = r.tickers, total = r.total, hasMore = r.hasMore, cachedAt = cached.fetchedAt) }
        }

        _state.update { it.copy(loading = true, refreshing = pull, error = null) }
        job = viewModelScope.launch {
            try {
                val resp = api.leaderboard(s.window, s.sort, s.order, PAGE_SIZE, offset, s.filters.toQuery())
                val r = resp.value
                Repository.remember(r.tickers)
                // Each page is stored under its own offset, but only the offset-0 entry is ever
                // read back.
                Repository.cache?.put(cacheKey(s, offset), resp.json, null)
                _state.update { st ->
                    st.copy(
                        rows = if (reset) r.tickers else st.rows + r.tickers,
                        total = r.total, hasMore = r.hasMore, loading = false, refreshing = false,
                        cachedAt = null
                    )
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so a superseded job ends quietly instead of showing an
                // error.
                if (e is CancellationException) throw e
                Log.w("Board", "leaderboard fetch failed", e)
                _state.update { it.copy(loading = false, refreshing = false, error = e.userMessage("the board")) }
            }
        }
    }

    private companion object { const val PAGE_SIZE = 50 }
}
