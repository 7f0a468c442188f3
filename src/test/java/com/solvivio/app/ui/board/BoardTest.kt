/*
 * Drives the real board screen through the UI and reads its view model state to check paging, the
 * pinned header, the shared window, sorting, filters, row expansion, error recovery and the
 * offline copy. Each test first waits for the first page to finish loading. Tests that stop the
 * backend either start it again or leave it for the next test's rule to restart.
 */
package com.solvivio.app.ui.board

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.solvivio.app.AppTestBase
import com.solvivio.app.Backend
import com.solvivio.app.data.Repository
import com.solvivio.app.ui.quadrant.QuadrantViewModel
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BoardTest : AppTestBase() {
    /**
     * A getter, so every read fetches the current state rather than a snapshot.
     */
    private val state get() = vm<BoardViewModel>().state.value

    private fun loaded() = until { state.rows.isNotEmpty() && !state.loading }

    @Test fun pagesOfFiftyLoadNearTheEnd() {
        loaded()
        assertEquals(50, state.rows.size)
        assertTrue(state.hasMore && state.total > 50)
        // Index 50 is just past the first page's rows; the wait then needs every page loaded, and
        // the set check finds no symbol loaded twice.
        app.onNode(hasScrollAction()).performScrollToIndex(50)
        until { state.rows.size == state.total }
        assertEquals(state.total, state.rows.map { it.symbol }.toSet().size)
    }

    @Test fun rowsScrollingUnderThePinnedHeaderDoNotShowThrough() {
        loaded()
        val list = app.onNode(hasScrollAction())
        // Reads the full-width pixel strip covering the header's height from a software
        // screenshot.
        fun header(): IntArray {
            val b = app.onNodeWithText("Ticker").fetchSemanticsNode().boundsInWindow
            val shot = screenshot()
            return IntArray(shot.width * b.height.toInt()).also {
                shot.getPixels(it, 0, shot.width, 0, b.top.toInt(), shot.width, b.height.toInt())
            }
        }
        list.performScrollToIndex(5)
        val over5 = header()
        list.performScrollToIndex(6)
        // Different rows lie under the header at 5 and 6, so identical pixels mean nothing beneath
        // shows through.
        assertArrayEquals(over5, header())
    }

    @Test fun windowReloadsTheBoardAndIsShared() {
        loaded()
        app.onNodeWithText("24h").performClick()
        until { state.window == "24h" && !state.loading }
        // The window lives in the shared Repository, so the quadrant's view model picks it up too.
        assertEquals("24h", Repository.window.value)
        app.onNodeWithText("Quadrant").performClick()
        until { vm<QuadrantViewModel>().state.value.window == "24h" }
    }

    @Test fun headerSortsDescThenAsc() {
        loaded()
        app.onNodeWithText("Day").performClick()
        until { state.sort == "change_pct" && !state.loading }
        assertEquals(state.rows.sortedByDescending { it.changePct }, state.rows)
        // After the first tap the label carries the arrow, so the second tap targets "Day ↓".
        app.onNodeWithText("Day ↓").performClick()
        until { state.order == "asc" && !state.loading }
        assertEquals(state.rows.sortedBy { it.changePct }, state.rows)
        app.onNodeWithText("Day ↑").assertExists()
    }

    @Test fun filtersSheetAppliesRangesAndClearShowsAll() {
        loaded()
        val all = state.total
        app.onNodeWithText("Filters").performClick()
        app.onNodeWithText("Reset").assertIsNotEnabled()
        // The Heat slider's lower thumb.
        app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.3f) }
        app.onNodeWithText("Apply filters").performClick()
        until { state.filters.count == 1 && !state.loading }
        // SetProgress 0.3 on the first slider node should give a heat minimum of 0.3, and the
        // total must fall strictly below the unfiltered count.
        assertEquals(0.3, state.filters.heat.min!!, 1e-6)
        assertTrue(state.total in 1 until all && state.rows.all { it.heat >= 0.3 })
        app.onNodeWithText("1 filter · ${state.total} tickers").assertExists()
        app.onNodeWithText("Clear").performClick()
        until { state.filters.count == 0 && !state.loading }
        assertEquals(all, state.total)
    }

    @Test fun rowExpandsToSecondaryMetricsAndOpensTheTicker() {
        loaded()
        val row = state.rows.first()
        app.onNodeWithText(row.symbol).performClick()
        app.onNodeWithText("CONSISTENCY").assertExists()
        // Expanding a row also writes the shared selection.
        assertEquals(row.symbol, Repository.selected.value)
        app.onNodeWithText("Open ${row.symbol} →").performClick()
        waitFor("Sources", substring = true)
        app.onNodeWithText("Back").performClick()
        waitFor("Runway ↓")
    }

    @Test fun failedRefreshShowsTheErrorStripAndRetryLoads() {
        loaded()
        Backend.stop()
        // A swipe down on the list starts a refresh, which now fails.
        app.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        waitFor("Couldn't reach solvivio. Try again.")
        Backend.start()
        app.onNodeWithText("Retry").performClick()
        until { state.error == null && !state.loading && state.rows.isNotEmpty() }
    }

    @Test fun savedCopyShowsAtOnceWithItsAgeAfterARestart() {
        loaded()
        Backend.stop()
        // The saved first page, fetched an hour and a half ago.
        val meta = File(app.activity.cacheDir, "api/leaderboard_7d_runway_desc__0.meta")
        // The metadata holds the fetch time in milliseconds, a bar, then the scan id, left empty
        // here; 90 minutes is expected to read as 1 h.
        meta.writeText("${System.currentTimeMillis() - 90 * 60_000}|")
        // restart clears the view models, so the board must come from the saved first page while
        // the failed fetch's message still shows.
        restart()
        waitFor("Offline · showing saved data from 1 h ago")
        assertEquals(50, state.rows.size)
        assertTrue(app.onAllNodesWithText("Couldn't reach solvivio. Try again.").fetchSemanticsNodes().isNotEmpty())
    }

    @Test fun pagingStopsOnceTheServerHasNoMore() {
        loaded()
        val vm = vm<BoardViewModel>()
        // One more page brings the rows to the total here, after which a further call must not set
        // loading.
        vm.loadMore()
        until { !state.loading }
        assertEquals(state.total, state.rows.size)
        assertTrue(!state.hasMore)
        vm.loadMore()
        assertTrue(!state.loading)
    }
}
