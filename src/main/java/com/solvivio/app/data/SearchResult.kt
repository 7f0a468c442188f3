package com.solvivio.app.data

import kotlinx.serialization.Serializable

/** One search hit: the symbol and the company name. */
@Serializable
data class SearchResult(val symbol: String, val name: String)
