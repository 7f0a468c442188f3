/*
 * Holds the UI state for one ticker screen in a single StateFlow, seeded with a cached row and
 * then filled in by network calls. On creation it fetches detail and quote in parallel and,
 * separately, the candles for the current range. setRange switches the range and reloads the
 * candles, cancelling any earlier candle request. If the candle request fails, the chart gets an
 * empty list rather than an error.
 */
package com.solvivio.app.ui.ticker

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solvivio.app.data.Analytics
import com.solvivio.app.data.Api
import com.solvivio.app.data.Repository
import com.solvivio.app.data.userMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Range chips: server token → label. */
val Ranges: List<Pair<String, String>> = listOf(
    "24h" to "Today",
    "3d" to "3D",
    "7d" to "7D",
    "30d" to "1M",
    "3mo" to "3M",
    "6mo" to "6M",
    "ytd" to "YTD",
    "1y" to "1Y",
    "3y" to "3Y",
    "5y" to "5Y",
)

/** Per-symbol view model (one instance per ticker; the symbol is fixed at construction). */
class TickerViewModel(
    symbol: String,
    window: String,
) : ViewModel() {

    private val api: Api = Repository.api

    private val _state = MutableStateFlow(
        TickerState(symbol = symbol, window = window, row = Repository.row(symbol))
    )
    val state: StateFlow<TickerState> = _state

    private var pricesJob: Job? = null

    init {
        viewModelScope.launch {
            try {
                // coroutineScope lets a detail failure cancel the quote call and reach the catch
                // below; quote errors never reach it because runCatching absorbs them.
                coroutineScope {
                    val d = async { api.ticker(symbol, window) }
                    // Quote is best-effort; a failure leaves it null.
                    val q = async { runCatching { api.quote(symbol) }.getOrNull() }
                    // loading clears only after both calls finish, and it does not wait for the
                    // candles.
                    _state.update { it.copy(detail = d.await(), quote = q.await(), loading = false) }
                }
            } catch (e: Exception) {
                _state.update { it.copy(loading = false, error = e.userMessage(symbol)) }
            }
        }
        // Candles load on their own job, so a failed detail request does not block the chart.
        loadPrices(_state.value.range)
    }

    fun setRange(range: String) {
        // Picking the chip that is already selected sends no analytics event and starts no new
        // request.
        if (range == _state.value.range) return
        Analytics.event("price_range", "range" to range)
        _state.update { it.copy(range = range) }
        loadPrices(range)
    }

    private fun loadPrices(range: String) {
        // Cancelling the earlier job leaves only the newest range's request running.
        pricesJob?.cancel()
        pricesJob = viewModelScope.launch {
            val candles = runCatching { api.prices(_state.value.symbol, range).candles }
                .getOrDefault(emptyList())
            // Ignore the result if the range changed while this request was in flight.
            if (_state.value.range == range) _state.update { it.copy(candles = candles) }
        }
    }
}
