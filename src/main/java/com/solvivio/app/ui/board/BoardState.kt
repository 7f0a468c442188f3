package com.solvivio.app.ui.board

import com.solvivio.app.data.Filters
import com.solvivio.app.data.TickerRow

/** Immutable UI state for the Board screen. */
data class BoardState(
    val window: String = "7d",
    val sort: String = "runway",
    val order: String = "desc",
    val filters: Filters = Filters(),
    val rows: List<TickerRow> = emptyList(),
    val total: Int = 0,
    val hasMore: Boolean = false,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val error: String? = null,
    val cachedAt: Long? = null,
    val expanded: String? = null,
    val showFilters: Boolean = false,
)
