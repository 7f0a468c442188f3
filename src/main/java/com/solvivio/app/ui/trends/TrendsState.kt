package com.solvivio.app.ui.trends

import com.solvivio.app.data.TickerRow

/**
 * Loading starts true, so the first frame shows loading rather than an empty chart.
 */
data class TrendsState(
    val window: String = "7d",
    val series: List<TickerRow> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
    // Null means nothing is singled out.
    val highlighted: String? = null,
)
