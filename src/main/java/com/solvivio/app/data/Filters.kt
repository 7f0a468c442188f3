/*
 * Holds six numeric ranges for filtering rows and encodes them into a JSON query string. count and
 * isEmpty both depend on each Range's isSet, and toQuery uses them so that only ranges which are
 * set get encoded.
 */
package com.solvivio.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** Advanced row filter; [toQuery] encodes only the set ranges as a JSON object keyed by field name. */
@Serializable
data class Filters(
    val heat: Range = Range(), val runway: Range = Range(),
    val mentions: Range = Range(), val sentiment: Range = Range(),
    val change_pct: Range = Range(), val market_cap: Range = Range(),
) {
    val count: Int get() = listOf(heat, runway, mentions, sentiment, change_pct, market_cap).count { it.isSet }
    val isEmpty: Boolean get() = count == 0
    fun toQuery(): String? {
        // Returns null instead of an empty JSON object when no range is set.
        if (isEmpty) return null
        // The map keys repeat the property names, and filterValues drops unset ranges, so with
        // only heat set the object has one key.
        val active = mapOf(
            "heat" to heat, "runway" to runway, "mentions" to mentions,
            "sentiment" to sentiment, "change_pct" to change_pct, "market_cap" to market_cap,
        ).filterValues { it.isSet }
        return Json.encodeToString(MapSerializer(String.serializer(), Range.serializer()), active)
    }
}
