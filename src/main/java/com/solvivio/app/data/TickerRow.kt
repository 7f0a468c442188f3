/*
 * Holds one ticker's metrics as an immutable value decoded by kotlinx.serialization, with the
 * snake_case JSON keys mapped to camelCase properties.
 */
package com.solvivio.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only symbol is required when decoding. Any missing key takes its default, so absent scores read
 * as zero, absent lists as empty, and absent market fields as null.
 */
@Serializable
data class TickerRow(
    val symbol: String,
    val name: String? = null,

    val heat: Double = 0.0,
    val mentions: Int = 0,
    val sentiment: Double = 0.0,
    val popularity: Double = 0.0,

    val upvotes: Int = 0,
    val trending: Double = 0.0,
    val consistency: Double = 0.0,
    val confidence: Double = 0.0,
    val weight: Double = 0.0,

    val velocity: Double? = null,
    val daily: List<DailyPoint> = emptyList(),

    val price: Double? = null,
    @SerialName("change_pct") val changePct: Double? = null,
    @SerialName("market_cap") val marketCap: Double? = null,
    val industry: String? = null,
    val runway: Double? = null,
    val closes: List<Double>? = null,
)
