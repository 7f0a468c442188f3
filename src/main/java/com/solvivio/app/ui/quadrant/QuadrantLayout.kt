package com.solvivio.app.ui.quadrant

import com.solvivio.app.data.TickerRow
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

// Picks up to [n] tickers, blending top heat with top mentions (alternating, de-duped).
internal fun pickTickers(all: List<TickerRow>, n: Int): List<TickerRow> {
    val byHeat = all.sortedByDescending { it.heat }
    val byMentions = all.sortedByDescending { it.mentions }
    val seen = HashSet<String>()
    val out = ArrayList<TickerRow>(n)
    var h = 0; var m = 0                                     // cursors into each ranking
    while (out.size < n && (h < byHeat.size || m < byMentions.size)) {
        // alternate pull: heat, mentions, heat… falling back to the other ranking once one runs out
        val fromHeat = if (out.size % 2 == 0) h < byHeat.size else m >= byMentions.size
        if (fromHeat) {
            // seen.add returns false for a symbol already taken from either ranking, so that entry
            // is skipped.
            while (h < byHeat.size && !seen.add(byHeat[h].symbol)) h++
            if (h < byHeat.size) out.add(byHeat[h])
            // The cursor always moves past the entry it just examined. When both rankings run out,
            // fewer than n rows come back.
            h++
        } else {
            while (m < byMentions.size && !seen.add(byMentions[m].symbol)) m++
            if (m < byMentions.size) out.add(byMentions[m])
            m++
        }
    }
    return out
}

// Visible-quadrant ranges. Sentiment always spans at least -0.8..1.0; popularity is padded and
// never drops below zero.
internal fun sentimentRange(values: List<Double>): Pair<Double, Double> =
    min(-0.80, (values.minOrNull() ?: 0.0) - 0.05) to max(1.00, (values.maxOrNull() ?: 0.0) + 0.05)

internal fun popularityRange(values: List<Double>): Pair<Double, Double> {
    val lo = values.minOrNull() ?: 0.0
    val hi = max(values.maxOrNull() ?: 1.0, 1.0)
    // Example: lo 0.2 and hi 2.0 give a pad of 0.162, so the range is (0.038, 2.162). An empty
    // list gives (0.0, 1.15).
    val pad = max((hi - lo) * 0.09, 0.15)
    return max(0.0, lo - pad) to hi + pad
}

// Nearest-rank percentile of an int distribution, p in 0..100.
internal fun percentile(values: List<Int>, p: Int): Int {
    if (values.isEmpty()) return 0
    val s = values.sorted()
    // Example: for 5 values and p 90, 3.6 rounds to index 4, the largest value. A p outside 0..100
    // is clamped to the ends.
    val i = ((p / 100.0) * (s.size - 1)).roundToInt().coerceIn(0, s.size - 1)
    return s[i]
}

// Bubble size in dp: grows with the square root of mentions relative to [ref], capped at BUBBLE_CLAMP.
internal const val BUBBLE_MIN_DP = 9f
internal const val BUBBLE_SPAN_DP = 24f
internal const val BUBBLE_CLAMP = 1.35f
internal fun bubbleDp(mentions: Int, ref: Int): Float {
    // Flooring ref at 1 avoids dividing by zero. Mentions equal to ref give 33dp; the cap limits
    // size to 41.4dp.
    val rel = sqrt(mentions.toFloat() / max(ref, 1)).coerceAtMost(BUBBLE_CLAMP)
    return BUBBLE_MIN_DP + BUBBLE_SPAN_DP * rel
}

// ── Label collision culling ──
// Given each bubble's label box and the drawing order (bright/important first), keep only the labels
// that don't overlap anything already kept. Returns the indices worth drawing.
internal fun placeLabels(candidates: List<Box>, order: List<Int>): Set<Int> {
    val placed = ArrayList<Box>()
    val kept = HashSet<Int>()
    for (i in order) {
        val b = candidates[i]
        // First come wins, so earlier entries in order take priority. Every candidate is checked
        // against all kept boxes.
        if (placed.none { it.overlaps(b) }) { placed.add(b); kept.add(i) }
    }
    return kept
}

// ── Hit-testing ──
// Nearest bubble within its radius plus [slop] of a tap, or null if empty space.
internal fun hitTest(px: Float, py: Float, centers: List<Pair<Float, Float>>, radii: List<Float>, slop: Float): Int? {
    var best: Int? = null
    var bestD = Float.MAX_VALUE
    for (i in centers.indices) {
        val dx = centers[i].first - px
        val dy = centers[i].second - py
        val d = sqrt(dx * dx + dy * dy)
        // Strict < keeps the lowest index when distances tie.
        if (d <= radii[i] + slop && d < bestD) { bestD = d; best = i }
    }
    return best
}

// Signed-sqrt of heat / bound, clamped to -1..1.
internal fun heatPosition(heat: Double, bound: Double): Float {
    val norm = (heat / bound).coerceIn(-1.0, 1.0)
    // The square root spreads small magnitudes: heat at a quarter of bound maps to 0.5.
    val c = if (norm < 0) -sqrt(-norm) else sqrt(norm)
    return c.toFloat()
}

// Ticker cluster = the hit bubble plus every bubble it overlaps, nearest first.
internal fun clusterOf(hit: Int, centers: List<Pair<Float, Float>>, radii: List<Float>, slop: Float): List<Int> =
    centers.indices
        .map { i -> val d = sqrt((centers[i].first - centers[hit].first) * (centers[i].first - centers[hit].first) +
                    (centers[i].second - centers[hit].second) * (centers[i].second - centers[hit].second)); i to d }
        .filter { (i, d) -> i == hit || d < radii[hit] + radii[i] + slop }
        .sortedBy { it.second }
        .map { it.first }

// ── Camera math: pinch scales about the fingers; pan slides ──
// Manual zoom ceiling.
internal const val VIEW_MAX_SCALE = 6f
internal fun View.pinched(zoom: Float, fx: Float, fy: Float, panX: Float, panY: Float): View {
    // z is the ratio actually applied after clamping. At scale 6 with zoom 2, z is 1 and only the
    // pan moves.
    val s = (scale * zoom).coerceIn(1f, VIEW_MAX_SCALE)
    val z = s / scale                           // ≥1 zooms in, <1 zooms out
    return View(s, (dx - fx) * z + fx + panX, (dy - fy) * z + fy + panY)
}

// Frame a set of clustered bubbles to fill [fill] of the stage. anchor = canvas centre.
internal fun focusOn(indices: List<Int>, baseCenters: List<Pair<Float, Float>>, baseRadii: List<Float>,
                     w: Float, h: Float, fill: Float = 0.55f): View {
    if (indices.isEmpty()) return View()
    val x0 = indices.minOf { baseCenters[it].first - baseRadii[it] }
    val x1 = indices.maxOf { baseCenters[it].first + baseRadii[it] }
    val y0 = indices.minOf { baseCenters[it].second - baseRadii[it] }
    val y1 = indices.maxOf { baseCenters[it].second + baseRadii[it] }
    val cw = x1 - x0; val ch = y1 - y0
    // A zero extent falls back to the maximum scale. Example: w 1000, cw 100 and fill 0.55 give
    // 5.5.
    val s = min(if (cw > 0) w * fill / cw else VIEW_MAX_SCALE, if (ch > 0) h * fill / ch else VIEW_MAX_SCALE)
        .coerceIn(1f, VIEW_MAX_SCALE)
    // Offsets put the cluster's midpoint at the anchor. The result is not clamped here.
    return View(s, -((x0 + x1) / 2) * s, -((y0 + y1) / 2) * s)
}

// Clamp pan to keep content on screen.
internal fun View.clamped(w: Float, h: Float): View {
    // At scale 1 no pan is allowed; at scale 3 with w 1000, dx stays within ±1000.
    val mx = (w / 2) * (scale - 1f); val my = (h / 2) * (scale - 1f)
    return copy(dx = dx.coerceIn(-mx, mx), dy = dy.coerceIn(-my, my))
}

// The picked set shown, augmented with the selection: if the selected ticker is outside the picked
// set, it is added from [all] so the selected bubble is always drawn.
internal fun pinSelection(picked: List<TickerRow>, all: List<TickerRow>, selected: String?): List<TickerRow> {
    if (selected != null && picked.none { it.symbol == selected }) {
        // If [all] also lacks the symbol, picked is returned unchanged.
        val extra = all.firstOrNull { it.symbol == selected } ?: return picked
        return picked + extra
    }
    return picked
}
