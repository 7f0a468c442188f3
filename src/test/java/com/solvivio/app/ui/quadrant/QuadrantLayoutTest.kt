/*
 * Pure tests of the quadrant's layout helpers: ticker picking, pinning the selection, axis ranges,
 * bubble sizes, label culling, hit testing, clusters and the pan-and-zoom view.
 */
package com.solvivio.app.ui.quadrant

import com.solvivio.app.data.TickerRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class QuadrantLayoutTest {
    private fun row(s: String, heat: Double = 0.0, mentions: Int = 0) = TickerRow(s, heat = heat, mentions = mentions)
    private val rows = listOf(row("A", 0.9, 1), row("B", 0.8, 100), row("C", 0.1, 50), row("D", 0.0, 0))

    @Test fun picksAlternatelyByHeatAndMentionsWithoutRepeats() {
        // The expected orders fit alternating picks: A tops heat, B tops mentions, then C by heat
        // and D last; asking for 25 gives only the 4 rows.
        assertEquals(listOf("A", "B", "C", "D"), pickTickers(rows, 4).map { it.symbol })
        assertEquals(listOf("A", "B"), pickTickers(rows, 2).map { it.symbol })
        assertEquals(4, pickTickers(rows, 25).size)
    }

    @Test fun pinsASelectionOutsideThePickedSet() {
        val picked = pickTickers(rows, 2)
        // D is appended, while an unknown symbol or one already picked leaves the list unchanged.
        assertEquals(listOf("A", "B", "D"), pinSelection(picked, rows, "D").map { it.symbol })
        assertEquals(picked, pinSelection(picked, rows, "ZZZ"))
        assertEquals(picked, pinSelection(picked, rows, "A"))
    }

    @Test fun rangesKeepTheirMinimumSpans() {
        assertEquals(-0.8 to 1.0, sentimentRange(emptyList()))
        val (lo, hi) = sentimentRange(listOf(-0.9, 1.2))
        assertEquals(-0.95, lo, 1e-9); assertEquals(1.25, hi, 1e-9)
        assertEquals(1.15, popularityRange(emptyList()).second, 1e-9)
        val (plo, phi) = popularityRange(listOf(0.2, 2.0))
        // With data, the sentiment ends move out by 0.05 and the popularity ends by 0.162 on each
        // side.
        assertEquals(0.038, plo, 1e-9); assertEquals(2.162, phi, 1e-9)
    }

    @Test fun percentileAndBubbleSize() {
        assertEquals(0, percentile(emptyList(), 90))
        assertEquals(5, percentile(listOf(3, 1, 5, 2, 4), 90))
        assertEquals(3, percentile(listOf(3, 1, 5, 2, 4), 50))
        // A negative percentile clamps to the smallest value.
        assertEquals(1, percentile(listOf(3, 1, 5, 2, 4), -10))
        assertEquals(33f, bubbleDp(40, 40), 1e-4f)
        assertEquals(41.4f, bubbleDp(10_000, 40), 1e-4f)
        assertEquals(33f, bubbleDp(1, 0), 1e-4f)
    }

    @Test fun labelsThatOverlapAnEarlierOneAreCulled() {
        val boxes = listOf(Box(0f, 0f, 10f, 10f), Box(5f, 5f, 15f, 15f), Box(10f, 0f, 20f, 10f))
        // Box 2 only touches box 0 at x = 10, so edge contact is not overlap; box 1 overlaps both
        // and loses to whichever comes first.
        assertEquals(setOf(0, 2), placeLabels(boxes, listOf(0, 1, 2)))
        assertEquals(setOf(1), placeLabels(boxes, listOf(1, 0, 2)))
    }

    @Test fun hitTestTakesTheNearestBubbleWithinReach() {
        val centers = listOf(0f to 0f, 20f to 0f, 10f to 0f)
        val radii = listOf(5f, 5f, 5f)
        assertEquals(2, hitTest(9f, 0f, centers, radii, 2f))
        // At the point (5, 0) both bubbles are exactly 5 away, and the tie goes to the first.
        assertEquals(0, hitTest(5f, 0f, listOf(0f to 0f, 10f to 0f), radii, 0f))
        assertNull(hitTest(0f, 50f, centers, radii, 2f))
    }

    @Test fun clusterIsTheHitBubbleAndItsTouchingNeighboursNearestFirst() {
        val centers = listOf(0f to 0f, 12f to 0f, 8f to 0f, 100f to 0f)
        // Index 2 at distance 8 comes before index 1 at distance 12; index 3 is far outside.
        assertEquals(listOf(0, 2, 1), clusterOf(0, centers, listOf(5f, 5f, 5f, 5f), 3f))
    }

    @Test fun heatPositionSpreadsSmallValuesAndClamps() {
        assertEquals(0.5f, heatPosition(0.1, 0.4), 1e-6f)
        assertEquals(-0.5f, heatPosition(-0.1, 0.4), 1e-6f)
        assertEquals(1f, heatPosition(3.0, 0.4), 1e-6f)
    }

    private fun assertView(scale: Float, dx: Float, dy: Float, v: View) {
        assertEquals(scale, v.scale, 1e-4f); assertEquals(dx, v.dx, 1e-4f); assertEquals(dy, v.dy, 1e-4f)
    }

    @Test fun cameraPinchesAboutTheFingersFramesPilesAndClampsPan() {
        // Zooming by 2 about (10, 20) keeps that point fixed: dx = 10 − 10·2 = −10; at scale 6 the
        // factor leaves the scale at 6, and only the pan of 5 moves dx.
        assertView(2f, -10f, -20f, View().pinched(2f, 10f, 20f, 0f, 0f))
        assertView(6f, 5f, 0f, View(6f).pinched(2f, 10f, 20f, 5f, 0f))
        assertEquals(View(), focusOn(emptyList(), emptyList(), emptyList(), 1000f, 1000f))
        assertView(5.5f, -247.5f, 0f, focusOn(listOf(0, 1), listOf(0f to 0f, 90f to 0f), listOf(5f, 5f), 1000f, 1000f))
        assertView(1f, 0f, 0f, View(1f, 30f, -30f).clamped(1000f, 800f))
        assertView(3f, 1000f, -800f, View(3f, 5000f, -5000f).clamped(1000f, 800f))
    }
}
