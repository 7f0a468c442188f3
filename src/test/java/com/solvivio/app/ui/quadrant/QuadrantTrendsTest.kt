/*
 * UI tests for the quadrant and trends screens against the stub backend. They tap bubbles and
 * trend lines at positions recomputed from the view model data with the same range helpers, pinch
 * and double-tap the chart, and overlap refreshes. They also recover from a stopped backend and
 * check the selection shared through Repository. Screen positions come from the bounds of known
 * text nodes plus dp paddings, so they depend on the phone-sized configuration set in the base
 * class.
 */
package com.solvivio.app.ui.quadrant

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import com.solvivio.app.AppTestBase
import com.solvivio.app.Backend
import com.solvivio.app.data.Repository
import com.solvivio.app.ui.board.BoardViewModel
import com.solvivio.app.ui.trends.TRENDS_COUNT
import com.solvivio.app.ui.trends.TrendsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class QuadrantTrendsTest : AppTestBase() {
    private val quadrant get() = vm<QuadrantViewModel>().state.value
    private val trends get() = vm<TrendsViewModel>().state.value

    private fun bounds(text: String, substring: Boolean = false): Rect =
        app.onNodeWithText(text, substring).fetchSemanticsNode().boundsInRoot

    /**
     * Converts dp to pixels with the test's screen density.
     */
    private fun dp(v: Int) = v * app.density.density

    /** The chart's plot area on screen: below the screen's caption and above the tab bar. */
    private fun plot(below: Float, padL: Int, padR: Int, padT: Int, padB: Int, gap: Int): Rect {
        // The root's right edge is the screen width; each side keeps 8 dp plus the chart's own
        // padding, and the bottom stops gap plus bottom padding above the tab bar's Board label.
        val right = app.onRoot().fetchSemanticsNode().boundsInRoot.right
        return Rect(dp(8 + padL), below + dp(gap + padT), right - dp(8 + padR), bounds("Board").top - dp(gap + padB))
    }

    /** A tap on the chart as drawn: Robolectric draws only on request, and the charts hit-test what
     *  they last drew. The quadrant waits out the double-tap timeout before taking a tap. */
    private fun tap(at: Offset) {
        app.waitForIdle()
        // The screenshot forces a draw so the chart has fresh positions to hit-test.
        screenshot()
        app.onRoot().performTouchInput { click(at) }
        // Advancing 500 ms on the test clock passes the double-tap timeout, so the tap counts as
        // single.
        app.mainClock.advanceTimeBy(500)
    }

    /** Refreshes while a refresh is still in flight. The main looper doesn't run during the sleep,
     *  so the first fetch's next step is still waiting on it when cancelled. */
    private fun refreshOverRefresh(refresh: () -> Unit) {
        refresh()
        // Sleeping rather than waiting keeps the main looper idle, so the first refresh can't
        // finish before the second.
        Thread.sleep(300)
        refresh()
    }

    private fun openQuadrant() {
        app.onNodeWithText("Quadrant").performClick()
        until { quadrant.tickers.isNotEmpty() && !quadrant.loading }
    }

    /** Where the chart draws [symbol]'s bubble. */
    private fun bubble(symbol: String): Offset {
        // These paddings must match the quadrant chart's drawing, or the taps miss.
        val p = plot(bounds("size = mentions in", true).bottom + dp(4), 34, 10, 18, 22, 4)
        val t = quadrant.tickers.first { it.symbol == symbol }
        val xr = sentimentRange(quadrant.tickers.map { it.sentiment })
        val yr = popularityRange(quadrant.tickers.map { it.popularity })
        // Sentiment maps left to right and popularity bottom to top, each as its fraction of the
        // padded range.
        return Offset(
            p.left + ((t.sentiment - xr.first) / (xr.second - xr.first) * p.width).toFloat(),
            p.top + ((1 - (t.popularity - yr.first) / (yr.second - yr.first)) * p.height).toFloat(),
        )
    }

    @Test fun tappingABubbleSelectsItsPileWhoseChipsRefocusAndZoom() {
        openQuadrant()
        // Taps bubbles in turn until one belongs to a pile of more than one; tickers whose pile is
        // single just select themselves.
        for (t in quadrant.tickers) {
            // With no selection card, the chart reaches down to the tab bar.
            vm<QuadrantViewModel>().select(null)
            tap(bubble(t.symbol))
            until { quadrant.selected == t.symbol }
            if (quadrant.cluster.size > 1) break
        }
        val pile = quadrant.cluster
        assertTrue(pile.size > 1 && quadrant.selected in pile)
        app.onNodeWithText("In this pile").assertExists()
        val other = pile.first { it != quadrant.selected }
        app.onNodeWithText(other).performClick()
        // Picking a chip moves the selection inside the pile without changing the pile.
        assertEquals(other to pile, quadrant.selected to quadrant.cluster)
        app.onNodeWithText("Zoom in").performClick()
        // The button's label toggles between Zoom in and Zoom out as the view zooms.
        app.onNodeWithText("Zoom out").performClick()
        app.onNodeWithText("Zoom in").assertExists()
        app.onNodeWithContentDescription("Dismiss").performClick()
        until { quadrant.selected == null }
        app.onNodeWithText("In this pile").assertDoesNotExist()
    }

    @Test fun pinchZoomsAndDoubleTapResets() {
        openQuadrant()
        val symbol = quadrant.tickers.first().symbol
        // Selecting with a cluster of two brings up the selection card with Zoom in.
        vm<QuadrantViewModel>().select(symbol, quadrant.tickers.take(2).map { it.symbol })
        waitFor("Zoom in")
        val c = Offset(dp(196), bounds("size = mentions in", true).bottom + dp(100))
        // The fingers move apart from 20 px to 400 px about c, a spread pinch that should zoom,
        // shown by the label turning to Zoom out.
        app.onRoot().performTouchInput {
            pinch(c - Offset(10f, 0f), c - Offset(200f, 0f), c + Offset(10f, 0f), c + Offset(200f, 0f))
        }
        waitFor("Zoom out")
        app.onRoot().performTouchInput { doubleClick(c) }
        waitFor("Zoom in")
    }

    @Test fun selectionCardOpensTheTickerAndRefreshReloads() {
        openQuadrant()
        val symbol = quadrant.tickers.first().symbol
        vm<QuadrantViewModel>().select(symbol)
        waitFor("MENTIONS")
        // A refresh that cancels one still in flight shows no error.
        refreshOverRefresh(vm<QuadrantViewModel>()::refresh)
        until { !quadrant.loading }
        assertNull(quadrant.error)
        // Checked at once after the tap, so loading must turn on synchronously.
        app.onNodeWithContentDescription("Refresh").performClick()
        assertTrue(quadrant.loading)
        until { !quadrant.loading && quadrant.error == null }
        app.onNodeWithText("Open").performClick()
        waitFor("Sources", substring = true)
    }

    @Test fun withNothingSavedAFailedLoadShowsTheErrorStateAndRetryLoads() {
        // Waits for the board first so the backend is stopped only after the startup load; with
        // nothing saved for trends or the quadrant, both show the full error state.
        until { vm<BoardViewModel>().state.value.rows.isNotEmpty() }
        Backend.stop()
        app.onNodeWithText("Trends").performClick()
        waitFor("Couldn't reach solvivio. Try again.")
        app.onNodeWithText("Quadrant").performClick()
        waitFor("Couldn't reach solvivio. Try again.")
        Backend.start()
        app.onNodeWithText("Retry").performClick()
        // After Retry the quadrant must load its full fixed count of tickers.
        until { quadrant.tickers.size == QUADRANT_COUNT }
    }

    @Test fun trendsChipsAndLinesHighlightAndTheWindowPickerReloads() {
        app.onNodeWithText("Trends").performClick()
        until { trends.series.size == TRENDS_COUNT && !trends.loading }
        val first = trends.series.first()
        app.onNodeWithText(first.symbol).performClick()
        waitFor("WINDOW SENTIMENT")
        assertEquals(first.symbol, trends.highlighted)
        // Tapping the symbol's first node again clears the highlight.
        app.onAllNodesWithText(first.symbol)[0].performClick()
        until { trends.highlighted == null }
        // The last day's dot of the last line, at the plot's right inset (7 days: no smoothing).
        val last = trends.series.last()
        val p = plot(bounds(first.symbol).bottom + dp(8), 34, 12, 8, 20, 6)
        // Sentiment −1..1 maps bottom to top: (s + 1) / 2 of the height, measured from the bottom.
        val y = p.top + ((1 - (last.daily.last().sentiment + 1) / 2) * p.height).toFloat()
        tap(Offset(p.right - dp(14), y))
        until { trends.highlighted == last.symbol }
        refreshOverRefresh(vm<TrendsViewModel>()::refresh)
        until { !trends.loading }
        assertNull(trends.error)
        app.onNodeWithText("30d").performClick()
        // The 30d window turns on the 3-day smoothing note, and the series then hold 30 daily
        // points.
        waitFor("3-day smoothed", substring = true)
        until { !trends.loading && trends.series.first().daily.size == 30 }
    }

    @Test fun theSelectionIsSharedAndDrawnEvenOutsideThePickedSet() {
        openQuadrant()
        val all = vm<BoardViewModel>().state.value.rows
        val outside = all.first { r -> quadrant.tickers.none { it.symbol == r.symbol } }.symbol
        // Expanding a board row is one way to set the shared selection; the quadrant must both
        // select this ticker and add it, though it wasn't picked.
        vm<BoardViewModel>().toggleExpanded(outside)
        until { quadrant.selected == outside && quadrant.tickers.any { it.symbol == outside } }
        assertEquals(outside, Repository.selected.value)
        app.onNodeWithText("Trends").performClick()
        until { trends.highlighted == outside && trends.series.any { it.symbol == outside } }
        // Highlighting the already highlighted ticker clears it, and the clearing reaches the
        // quadrant and Repository.
        vm<TrendsViewModel>().highlight(outside)
        until { quadrant.selected == null }
        assertNull(Repository.selected.value)
        // A ticker highlighted here joins the lines at once.
        val other = all.first { r -> trends.series.none { it.symbol == r.symbol } }.symbol
        vm<TrendsViewModel>().highlight(other)
        assertTrue(trends.series.any { it.symbol == other })
    }
}
