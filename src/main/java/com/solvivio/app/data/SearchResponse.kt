package com.solvivio.app.data

import kotlinx.serialization.Serializable

/** Symbols matching a search query. */
@Serializable
data class SearchResponse(val results: List<SearchResult> = emptyList())
