package com.solvivio.app.data

import kotlinx.serialization.Serializable

// One OHLC bar: `t` is its timestamp key, `v` the volume (0 when absent).
@Serializable
data class Candle(
    val t: String, val o: Double, val h: Double, val l: Double, val c: Double,
    val v: Long = 0
)
