package com.solvivio.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Backend summary: the last finished scan and how many tickers it tracks. */
@Serializable
data class Summary(
    @SerialName("last_scan") val lastScan: LastScan,
    val tickers: Int,
)
