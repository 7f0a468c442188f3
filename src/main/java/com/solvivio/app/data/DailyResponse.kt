/*
 * Decoded response for one window; subreddit may be null and tickers default to empty.
 */
package com.solvivio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DailyResponse(
    val window: String,
    val subreddit: String? = null,
    val tickers: List<TickerRow> = emptyList(),
)
