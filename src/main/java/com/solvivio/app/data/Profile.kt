/*
 * Holds one company profile decoded by kotlinx.serialization, mapping snake_case JSON keys such as
 * market_cap onto camelCase properties.
 */
package com.solvivio.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so JSON that omits any key, even an empty
 * object, still decodes, and callers must handle null for each field.
 */
@Serializable
data class Profile(
    val symbol: String? = null,
    val name: String? = null,
    val description: String? = null,
    val sector: String? = null,
    val industry: String? = null,
    @SerialName("market_cap") val marketCap: Double? = null,
    @SerialName("pe_ratio") val peRatio: Double? = null,
    @SerialName("forward_pe") val forwardPe: Double? = null,
    @SerialName("dividend_yield") val dividendYield: Double? = null,
    val employees: Long? = null,
    val website: String? = null,
    val city: String? = null,
    val country: String? = null,
    val exchange: String? = null,
    val price: Double? = null,
    @SerialName("week52_high") val week52High: Double? = null,
    @SerialName("week52_low") val week52Low: Double? = null,
    val revenue: Double? = null,
)
