package com.solvivio.app.data

import kotlinx.serialization.Serializable

/** Quotes keyed by symbol, plus the symbols still being refreshed. */
@Serializable
data class QuotesResponse(val quotes: Map<String, Quote> = emptyMap(), val refreshing: List<String> = emptyList())
