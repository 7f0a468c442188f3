/*
 * Shows a modal bottom sheet with one range slider per metric in Specs, editing a local draft of
 * Filters rather than the caller's value. Each slider reads its bounds through range and writes
 * them back through with, converting between slider positions and stored values with the Spec's
 * fromValue and toValue. A null bound means unbounded and is shown as "any". The draft leaves the
 * sheet only when the bottom button passes it to onApply.
 */
package com.solvivio.app.ui.board

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solvivio.app.data.Filters
import com.solvivio.app.data.Format
import com.solvivio.app.data.Range
import com.solvivio.app.ui.theme.caption
import com.solvivio.app.ui.theme.numeric
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * The slider works in position units and toValue/fromValue convert to stored values. For market
 * cap, positions 7..13 span 1e7..1e13, and each 0.25 step multiplies the value by about 1.78.
 */
// Market cap is handled on a log10 scale.
private val Specs = listOf(
    "heat" to Spec("Heat", -0.6f, 0.6f, 0.05f, { Format.signed(it.toDouble()) }),
    "runway" to Spec("Runway", 0f, 1f, 0.05f, { Format.plain(it.toDouble()) }),
    "sentiment" to Spec("Sentiment", -1f, 1f, 0.1f, { Format.signed(it.toDouble()) }),
    "mentions" to Spec("Mentions", 0f, 500f, 10f, { it.roundToInt().toString() }),
    "change_pct" to Spec("Day change", -20f, 20f, 1f, { Format.pct(it.toDouble(), 0) }),
    "market_cap" to Spec(
        "Market cap", 7f, 13f, 0.25f, { Format.money(10.0.pow(it.toDouble())) },
        toValue = { 10.0.pow(it.toDouble()) },
        fromValue = { log10(it).toFloat() },
    ),
)

/**
 * Keys must match those in Specs; any other key falls through to market_cap, and with uses the
 * same fallback, so the two lookups must be changed together.
 */
private fun Filters.range(key: String): Range = when (key) {
    "heat" -> heat
    "runway" -> runway
    "sentiment" -> sentiment
    "mentions" -> mentions
    "change_pct" -> change_pct
    else -> market_cap
}

/**
 * Returns a copy with one field replaced, so draft gets a new value and Compose sees the change.
 */
private fun Filters.with(key: String, r: Range): Filters = when (key) {
    "heat" -> copy(heat = r)
    "runway" -> copy(runway = r)
    "sentiment" -> copy(sentiment = r)
    "mentions" -> copy(mentions = r)
    "change_pct" -> copy(change_pct = r)
    else -> copy(market_cap = r)
}

/** Range sliders over the numeric metrics, with fixed bounds. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FiltersSheet(initial: Filters, onApply: (Filters) -> Unit, onDismiss: () -> Unit) {
    // Seeded once from initial; because remember has no key, a new initial passed while the sheet
    // stays shown does not reset the draft.
    var draft by remember { mutableStateOf(initial) }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 28.dp).padding(bottom = 28.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Filters", style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.weight(1f))
                // Reset replaces the draft with a default Filters and is disabled while the draft
                // already reports isEmpty.
                TextButton(onClick = { draft = Filters() }, enabled = !draft.isEmpty) { Text("Reset") }
            }
            Specs.forEach { (key, s) ->
                val r = draft.range(key)
                // A stored bound is turned back into a slider position, e.g. a market cap min of
                // 1e9 becomes log10 = 9; a null bound puts the thumb at the Spec's end.
                val lo = r.min?.let(s.fromValue) ?: s.lo
                val hi = r.max?.let(s.fromValue) ?: s.hi
                Column(Modifier.padding(top = 10.dp)) {
                    Row(verticalAlignment = Alignment.Top) {
                        Text(s.label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                        // Formats the position, not the stored value, so the market cap formatter
                        // applies the power of ten itself.
                        val shown = "${if (r.min == null) "any" else s.format(lo)} – ${if (r.max == null) "any" else s.format(hi)}"
                        Text(shown, style = numeric, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // Each thumb is snapped, and one within 1e-4 of its Spec end becomes null, so
                    // dragging to the edge clears that bound; e.g. heat start at -0.6 gives min
                    // null, while market cap end at 12 stores max 1e12.
                    RangeSlider(
                        value = lo..hi,
                        onValueChange = { v ->
                            val flo = s.snap(v.start).takeIf { it > s.lo + 1e-4 }
                            val fhi = s.snap(v.endInclusive).takeIf { it < s.hi - 1e-4 }
                            draft = draft.with(key, Range(flo?.let { s.toValue(it) }, fhi?.let { s.toValue(it) }))
                        },
                        valueRange = s.lo..s.hi,
                    )
                    // The labels under the slider show the Spec's fixed bounds, not the chosen
                    // values.
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
                        Text(s.format(s.lo), style = caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(s.format(s.hi), style = caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            Button(onClick = { onApply(draft) }, modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) {
                // The label follows isEmpty; either way the whole draft goes to onApply.
                Text(if (draft.isEmpty) "Show all" else "Apply filters")
            }
        }
    }
}
