/*
 * Describes one source record for kotlinx.serialization, mapping its snake_case JSON keys to these
 * properties, with only itemType and itemId required.
 */
package com.solvivio.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys take the defaults below, so a zero createdUtc, score, weight or contribution cannot
 * be told apart from a missing key, while absent nullable fields stay null.
 */
@Serializable
data class SourceItem(
    @SerialName("item_type") val itemType: String,
    @SerialName("item_id") val itemId: String,
    val text: String = "",
    val permalink: String? = null,
    val subreddit: String? = null,
    @SerialName("created_utc") val createdUtc: Long = 0,
    val score: Int = 0,
    @SerialName("sentiment_label") val sentimentLabel: String? = null,
    @SerialName("sentiment_score") val sentimentScore: Double? = null,
    val kind: String? = null,
    val theater: Int = 0,
    val engine: String? = null,
    val weight: Double = 0.0,
    @SerialName("weight_pct") val weightPct: Double = 0.0,
    val contribution: Double = 0.0,
    val excerpt: String? = null,
)
