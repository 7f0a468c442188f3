package com.solvivio.app.ui.board

/** A board column: its label + the sort key it maps to. */
enum class BoardColumn(val label: String, val sortKey: String) {
    Day("Day", "change_pct"),
    MarketCap("Mkt cap", "market_cap"),
    Heat("Heat", "heat"),
    /**
     * BoardState's default sort value matches this sort key.
     */
    Runway("Runway", "runway"),
}
