package com.solvivio.app.data

import kotlinx.serialization.Serializable

/** A min/max pair; null on either end leaves that side open. */
@Serializable
data class Range(val min: Double? = null, val max: Double? = null) {
    /**
     * True once either end is bounded; both null means unfiltered.
     */
    val isSet get() = min != null || max != null
}
