/*
 * Unit-tests the trends chart's pure layout helpers without any UI: the shared date axis and its
 * labels, tick positions, hit testing of lines near a touch point, dot sizes and mention-weighted
 * smoothing.
 */
package com.solvivio.app.ui.trends

import com.solvivio.app.data.DailyPoint
import com.solvivio.app.data.TickerRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TrendsLayoutTest {
    @Test fun dateAxisIsTheSortedUnionAndLabelsAreShort() {
        val a = TickerRow("A", daily = listOf(DailyPoint("2026-05-10"), DailyPoint("2026-05-08")))
        val b = TickerRow("B", daily = listOf(DailyPoint("2026-05-09"), DailyPoint("2026-05-10")))
        // The 10th appears in both rows but only once in the axis, and the out-of-order input
        // comes back sorted.
        assertEquals(listOf("2026-05-08", "2026-05-09", "2026-05-10"), dateAxis(listOf(a, b)))
        assertEquals("May 9", shortDate("2026-05-09"))
        // A month of 13 and a word that is not a date both come back unchanged.
        assertEquals("2026-13-01", shortDate("2026-13-01"))
        assertEquals("today", shortDate("today"))
    }

    @Test fun ticksIncludeBothEnds() {
        assertEquals(emptyList<Int>(), tickIndices(0))
        assertEquals(listOf(0, 1, 2), tickIndices(3))
        // For 10 points the step is 3, and the last index, 9, is still included.
        assertEquals(listOf(0, 3, 6, 9), tickIndices(10))
    }

    @Test fun nearestLineHitsWithinReachAndTiesGoToTheLaterLine() {
        val flat = listOf(0f to 0f, 100f to 0f)
        assertEquals(5f, distanceToPolyline(50f, 5f, flat), 1e-4f)
        // A one-point line is measured to the point itself: the distance from (3, 4) to the origin
        // is 5.
        assertEquals(5f, distanceToPolyline(3f, 4f, listOf(0f to 0f)), 1e-4f)
        // The point is 5 from both lines, and the tie goes to the later one, index 1.
        assertEquals(1, nearestLine(50f, 5f, listOf(flat, listOf(0f to 10f, 100f to 10f)), 24f))
        assertEquals(0, nearestLine(50f, 2f, listOf(flat, listOf(0f to 10f, 100f to 10f)), 24f))
        // A distance of 50 from the flat line is beyond the reach of 24, and the empty line is
        // never a hit, so nothing is chosen.
        assertNull(nearestLine(50f, 50f, listOf(flat, emptyList()), 24f))
    }

    @Test fun dotsGrowWithMentionsUnderCapsForLongWindows() {
        assertEquals(9.5f, dotDp(25, 7), 1e-4f)
        assertEquals(7f, dotDp(25, 8), 1e-4f)
        // At SMOOTH_FROM_DAYS, the same 25 mentions give the smallest dot of the three.
        assertEquals(5f, dotDp(25, SMOOTH_FROM_DAYS), 1e-4f)
    }

    @Test fun smoothingWeighsByMentionsAndKeepsGaps() {
        val out = smooth(listOf(1.0, 0.0, 1.0, null), listOf(0, 10, 0, 5), 1)
        assertEquals(2.0 / 22, out[1]!!, 1e-9)
        // A null value stays null after smoothing, which keeps gaps in the line.
        assertNull(out[3])
        // A window of 0 leaves the values as they are.
        assertEquals(listOf(1.0, null), smooth(listOf(1.0, null), listOf(1, 1), 0))
    }
}
