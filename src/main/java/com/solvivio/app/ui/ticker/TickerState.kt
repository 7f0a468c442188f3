/*
 * Immutable snapshot of one ticker screen: its symbol, time settings, fetched data, and loading
 * and error flags.
 */
package com.solvivio.app.ui.ticker

import com.solvivio.app.data.Candle
import com.solvivio.app.data.Quote
import com.solvivio.app.data.TickerDetail
import com.solvivio.app.data.TickerRow

/**
 * Only the symbol is required; a new state starts loading, with no data or error.
 */
data class TickerState(
    val symbol: String,
    val window: String = "7d",
    val range: String = "30d",
    val row: TickerRow? = null,
    val detail: TickerDetail? = null,
    val quote: Quote? = null,
    val candles: List<Candle> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
)
