/*
 * Drives the trends screen by keeping a TrendsState flow fed from two shared Repository flows: the
 * history window and the selected symbol. A window change calls load, which shows any cached daily
 * response for that window first, then fetches fresh data, caches it and rebuilds the series. The
 * full ticker list is kept in all, so the series can be rebuilt through pickTickers and
 * pinSelection whenever the highlight changes. Highlight changes are published through
 * Repository.selected, and the selection collector ignores a symbol that is already highlighted.
 */
package com.solvivio.app.ui.trends

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solvivio.app.data.Analytics
import com.solvivio.app.data.Api
import com.solvivio.app.data.DailyResponse
import com.solvivio.app.data.Repository
import com.solvivio.app.data.TickerRow
import com.solvivio.app.data.userMessage
import com.solvivio.app.ui.quadrant.pickTickers
import com.solvivio.app.ui.quadrant.pinSelection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TrendsViewModel : ViewModel() {
    private val api: Api = Repository.api
    private val _state = MutableStateFlow(TrendsState())
    val state: StateFlow<TrendsState> = _state

    /**
     * Last ticker list decoded from the cache or the network; every series is derived from it, and
     * it stays empty until the first load succeeds.
     */
    private var all: List<TickerRow> = emptyList()
    /**
     * The running fetch, cancelled at the start of each load so only the latest request keeps
     * going.
     */
    private var job: Job? = null

    init {
        // Follow the shared history window; reload when it changes.
        viewModelScope.launch {
            Repository.window.collect { w ->
                _state.update { it.copy(window = w) }
                load()
            }
        }
        // Follow the shared selection. A value equal to the current highlight is
        // skipped so our own highlight() call isn't applied twice.
        viewModelScope.launch {
            Repository.selected.collect { sym ->
                if (sym == _state.value.highlighted) return@collect
                _state.update {
                    it.copy(
                        highlighted = sym,
                        series = pinSelection(pickTickers(all, TRENDS_COUNT), all, sym),
                    )
                }
            }
        }
    }

    fun setWindow(window: String) {
        Analytics.event("change_window", "window" to window, "screen" to "trends")
        // No load here: writing the shared window makes the collector in init update the state and
        // call load.
        Repository.window.value = window
    }

    fun highlight(symbol: String?) {
        // Acts as a toggle: with "X" highlighted, highlight("X") clears it to null, while
        // highlight("Y") switches to "Y".
        val next = if (_state.value.highlighted == symbol) null else symbol
        if (next != null) Analytics.event("select_ticker", "symbol" to next, "source" to "trends")
        _state.update { it.copy(highlighted = next, series = pinSelection(pickTickers(all, TRENDS_COUNT), all, next)) }
        // Share the choice with other screens.
        Repository.selected.value = next
    }

    /**
     * Reloads the current window without changing it.
     */
    fun refresh() = load()

    private fun load() {
        job?.cancel()
        // Show cached data first; the fetch below then replaces it and updates the cache.
        Repository.cache?.get("daily|${_state.value.window}")?.let { c ->
            runCatching { Api.json.decodeFromString(DailyResponse.serializer(), c.json).tickers }
                .getOrNull()?.let { tickers ->
                    all = tickers
                    _state.update {
                        it.copy(
                            loading = true,
                            series = pinSelection(pickTickers(all, TRENDS_COUNT), all, it.highlighted),
                        )
                    }
                }
        }
        // Also clears any earlier error before the new fetch starts.
        _state.update { it.copy(loading = true, error = null) }
        job = viewModelScope.launch {
            try {
                val resp = api.daily(_state.value.window)
                Repository.cache?.put("daily|${_state.value.window}", resp.json, null)
                all = resp.value.tickers
                // Keep the highlighted ticker pinned even if it isn't part of the default set.
                _state.update {
                    it.copy(
                        loading = false,
                        series = pinSelection(pickTickers(all, TRENDS_COUNT), all, it.highlighted),
                    )
                }
            } catch (e: Exception) {
                // Rethrows cancellation, so a fetch cancelled by a newer load ends without showing
                // an error.
                if (e is CancellationException) throw e
                // Cached data shown above stays in place.
                _state.update { it.copy(loading = false, error = e.userMessage("the trends")) }
            }
        }
    }
}
