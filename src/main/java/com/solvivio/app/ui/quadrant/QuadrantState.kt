/*
 * Immutable snapshot of the quadrant screen, starting out loading with no tickers, selection or
 * cluster.
 */
package com.solvivio.app.ui.quadrant

import com.solvivio.app.data.TickerRow

/**
 * Being a data class, copy() changes only the named fields and keeps the rest.
 */
data class QuadrantState(
    val window: String = "7d",
    val tickers: List<TickerRow> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
    val selected: String? = null,        // tapped ticker symbol
    val cluster: List<String> = emptyList(),
)
