package com.solvivio.app.ui.trends

import com.solvivio.app.data.TickerRow
import kotlin.math.sqrt

const val TRENDS_COUNT = 8

const val SMOOTH_FROM_DAYS = 12

/** Sorted union of every ticker's daily dates — the x-axis as ISO strings. */
fun dateAxis(series: List<TickerRow>): List<String> =
    series.flatMap { row -> row.daily.map { it.date } }.toSortedSet().toList()

/** "2026-05-09" → "May 9". Anything unparseable is returned unchanged. */
fun shortDate(iso: String): String {
    val parts = iso.split("-")
    if (parts.size != 3) return iso
    val months = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
    // A month outside 1 to 12 leaves the input unchanged.
    val m = parts[1].toIntOrNull()?.minus(1)?.takeIf { it in 0 until 12 } ?: return iso
    return "${months[m]} ${parts[2].trimStart('0')}"
}

/**
 * Up to four evenly spaced x-axis label indices. Always includes the first and
 * last point.
 */
fun tickIndices(count: Int): List<Int> = when {
    count <= 0 -> emptyList()
    count <= 4 -> (0 until count).toList()
    else -> listOf(0, count / 3, count * 2 / 3, count - 1).distinct()
}

/**
 * Shortest distance from (px, py) to a polyline's segments. A single-point line
 * collapses to the distance to that point.
 */
fun distanceToPolyline(px: Float, py: Float, pts: List<Pair<Float, Float>>): Float {
    // An empty line loses to any finite distance.
    if (pts.isEmpty()) return Float.MAX_VALUE
    if (pts.size == 1) return sqrt(sq(px - pts[0].first) + sq(py - pts[0].second))
    var best = Float.MAX_VALUE
    for (i in 0 until pts.size - 1) {
        val (ax, ay) = pts[i]
        val (bx, by) = pts[i + 1]
        val dx = bx - ax
        val dy = by - ay
        val lensq = dx * dx + dy * dy
        // Project p onto the segment, clamped to its endpoints.
        val t = if (lensq == 0f) 0f else (((px - ax) * dx + (py - ay) * dy) / lensq).coerceIn(0f, 1f)
        val d = sqrt(sq(px - (ax + t * dx)) + sq(py - (ay + t * dy)))
        if (d < best) best = d
    }
    return best
}

private fun sq(v: Float) = v * v

/**
 * The line nearest to (px, py), or null when none is within [reach] pixels. The
 * whole line is the hit target. Ties go to the later line.
 */
fun nearestLine(px: Float, py: Float, lines: List<List<Pair<Float, Float>>>, reach: Float): Int? {
    var best: Int? = null
    // Starting at reach rejects lines farther than reach, and with <= a line exactly at reach
    // still counts.
    var bestD = reach
    lines.forEachIndexed { i, pts ->
        val d = distanceToPolyline(px, py, pts)
        if (d <= bestD) {
            bestD = d
            best = i
        }
    }
    return best
}

/**
 * Dot radius encodes mention volume — more chatter, bigger marker — but grows
 * with the square root so it stays sublinear.
 */
fun dotDp(mentions: Int): Float = 2.5f + 1.4f * sqrt(mentions.coerceAtLeast(0).toFloat())

/** Same, but capped tighter for longer windows, which draw more points. */
fun dotDp(mentions: Int, days: Int): Float {
    val cap = when {
        days >= SMOOTH_FROM_DAYS -> 5f
        days > 7 -> 7f
        else -> 11f
    }
    // With 25 mentions the radius is 2.5 + 1.4 * 5 = 9.5, so it is cut to 5 at 12+ days and 7 at 8
    // to 11 days.
    return dotDp(mentions).coerceAtMost(cap)
}

/**
 * Mention-weighted rolling mean over [half] neighbors on each side.
 * Days with chatter pull the average harder than near-silent ones.
 * Gaps (no chatter) stay gaps rather than being bridged. [half] <= 0 is identity.
 */
fun smooth(values: List<Double?>, weights: List<Int>, half: Int): List<Double?> {
    if (half <= 0) return values
    return values.indices.map { i ->
        if (values[i] == null) return@map null
        var num = 0.0
        var den = 0.0
        // The current day counts double.
        for (j in (i - half).coerceAtLeast(0)..(i + half).coerceAtMost(values.size - 1)) {
            val v = values[j] ?: continue
            // Mentions are floored at 1 so silent days still count; for weights 0,10,0 and half 1
            // the middle day weighs 20 against 1 and 1.
            val w = weights[j].coerceAtLeast(1) * (if (j == i) 2.0 else 1.0)
            num += v * w
            den += w
        }
        if (den > 0) num / den else values[i]
    }
}
