/*
 * Models one leaderboard page of ticker rows with its window, sort, order and paging counts.
 */
package com.solvivio.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LeaderboardResponse(
    val window: String,
    val sort: String,
    val order: String,
    val offset: Int = 0,
    val total: Int = 0,
    @SerialName("has_more") val hasMore: Boolean = false,
    val tickers: List<TickerRow> = emptyList(),
)
