package com.solvivio.app.data

/** A cached response: verbatim body, when it was fetched, and the scanId it carried. */
data class Cached(val json: String, val fetchedAt: Long, val scanId: Int?)
