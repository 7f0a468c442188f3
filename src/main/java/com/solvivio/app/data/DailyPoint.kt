/*
 * One day's decoded metrics; every field but date defaults to zero when missing, and sentimentRaw
 * reads the JSON key sentiment_raw.
 */
package com.solvivio.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DailyPoint(
    val date: String,
    val mentions: Int = 0,
    val sentiment: Double = 0.0,
    @SerialName("sentiment_raw") val sentimentRaw: Double = 0.0,
    val upvotes: Int = 0,
    val weight: Double = 0.0,
)
