package com.solvivio.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Live quote for one symbol; any missing field decodes as null. */
@Serializable
data class Quote(
    val price: Double? = null,
    @SerialName("change_pct") val changePct: Double? = null,
    @SerialName("market_cap") val marketCap: Double? = null,
)
