/*
 * Holds the quadrant screen's state. Each window emission triggers a load that shows any cached
 * daily tickers first and then fetches fresh ones, keeping the full list in all and the plotted
 * set in state. Selection is mirrored both ways with Repository.selected. Each tickers update
 * passes through pickTickers and pinSelection with the current selection.
 */
package com.solvivio.app.ui.quadrant

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solvivio.app.data.Analytics
import com.solvivio.app.data.Api
import com.solvivio.app.data.DailyResponse
import com.solvivio.app.data.Repository
import com.solvivio.app.data.TickerRow
import com.solvivio.app.data.userMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Plot capacity. */
const val QUADRANT_COUNT = 25

class QuadrantViewModel : ViewModel() {
    private val api = Repository.api

    private val _state = MutableStateFlow(QuadrantState())
    val state: StateFlow<QuadrantState> = _state

    /**
     * The running fetch; load cancels it before launching another.
     */
    private var job: Job? = null
    /**
     * Full list from the last cache hit or fetch, so a selection change can re-pick and re-pin
     * without refetching.
     */
    private var all: List<TickerRow> = emptyList()

    init {
        viewModelScope.launch {
            // setWindow only writes the window; this collector clears the pile and calls load.
            Repository.window.collect { w ->
                _state.update { it.copy(window = w, cluster = emptyList()) }
                load()
            }
        }

        // Follow the shared selection and re-pin it onto the board pool.
        viewModelScope.launch {
            Repository.selected.collect { sym ->
                if (sym == _state.value.selected) return@collect
                _state.update {
                    it.copy(
                        selected = sym,
                        tickers = pinSelection(pickTickers(all, QUADRANT_COUNT), all, sym),
                        cluster = emptyList(),
                    )
                }
            }
        }
    }

    fun setWindow(window: String) {
        Analytics.event(
            "change_window", "window" to window, "screen" to "quadrant",
        )
        Repository.window.value = window
    }

    /** Selects a ticker; a cluster of more than one name is kept as the pile. */
    fun select(symbol: String?, cluster: List<String> = emptyList()) {
        symbol?.let {
            Analytics.event(
                "select_ticker",
                "symbol" to it, "source" to "quadrant", "pile" to cluster.size,
            )
        }
        // A one-name cluster is stored as empty, so a non-empty pile set here has at least two
        // names.
        _state.update { it.copy(selected = symbol, cluster = if (cluster.size > 1) cluster else emptyList()) }
        Repository.selected.value = symbol
    }

    /** Refocus on a name inside the pile, keeping the cluster. */
    fun selectInCluster(symbol: String) {
        Analytics.event("select_ticker", "symbol" to symbol, "source" to "pile")
        _state.update { it.copy(selected = symbol) }
        Repository.selected.value = symbol
    }

    fun refresh() = load()

    private fun load() {
        job?.cancel()
        // Show cached tickers before fetching fresh ones.
        Repository.cache?.get("daily|" + _state.value.window)?.let { hit ->
            runCatching {
                // A decode failure skips the cached step and leaves the fetch to fill the state.
                Api.json.decodeFromString(DailyResponse.serializer(), hit.json).tickers
            }.getOrNull()?.let { cached ->
                all = cached
                _state.update {
                    it.copy(
                        tickers = pinSelection(pickTickers(cached, QUADRANT_COUNT), cached, it.selected),
                        loading = true,
                    )
                }
            }
        }
        // Clears any earlier error and marks loading whether or not the cache hit.
        _state.update { it.copy(loading = true, error = null) }
        job = viewModelScope.launch {
            try {
                val resp = api.daily(_state.value.window)
                // Stores the raw JSON under the same key the cached read uses.
                Repository.cache?.put("daily|" + _state.value.window, resp.json, null)
                val response = resp.value
                all = response.tickers
                _state.update {
                    it.copy(
                        tickers = pinSelection(pickTickers(response.tickers, QUADRANT_COUNT), response.tickers, it.selected),
                        loading = false,
                    )
                }
            } catch (e: Exception) {
                // Rethrown so cancellation by a newer load ends quietly instead of showing an
                // error.
                if (e is CancellationException) throw e
                _state.update { it.copy(loading = false, error = e.userMessage("the quadrant")) }
            }
        }
    }

    /** The selected ticker's row, topped up from the board's row. */
    fun selectedRow(): TickerRow? {
        val sym = _state.value.selected ?: return null
        // Null when the selection is not among the plotted tickers, even if Repository has a row
        // for it.
        val row = _state.value.tickers.firstOrNull { it.symbol == sym } ?: return null
        // Name keeps the plotted row's value when present; price, change, cap, industry and runway
        // always come from the Repository row.
        val rich = Repository.row(sym) ?: return row
        return row.copy(
            name = row.name ?: rich.name,
            price = rich.price, changePct = rich.changePct,
            marketCap = rich.marketCap, industry = rich.industry, runway = rich.runway,
        )
    }
}
