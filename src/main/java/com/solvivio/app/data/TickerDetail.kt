/*
 * Holds one symbol's detail decoded by kotlinx.serialization; absent JSON fields fall back to
 * null, zero or an empty list.
 */
package com.solvivio.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The two counts are read from snake_case JSON keys.
 */
@Serializable
data class TickerDetail(
    val symbol: String,
    val stats: TickerRow? = null,
    @SerialName("window_mentions") val windowMentions: Int = 0,
    @SerialName("min_score") val minScore: Int = 0,
    val items: List<SourceItem> = emptyList(),
    val profile: Profile? = null,
)
