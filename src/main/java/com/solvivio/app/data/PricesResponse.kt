package com.solvivio.app.data

import kotlinx.serialization.Serializable

/** Price bars for one ticker over the requested range. */
@Serializable
data class PricesResponse(val candles: List<Candle> = emptyList())
