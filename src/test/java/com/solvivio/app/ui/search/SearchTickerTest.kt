/*
 * Drives the search and ticker screens through Compose semantics, with Robolectric recording
 * started intents. The helpers chain together: openSearch taps the Search control, and open types
 * a query, waits for a result, taps it and waits for the ticker screen's Sources heading. The
 * ticker helper reads the current state of the ticker view model registered as "AAPL/7d". Recent
 * searches are checked on screen and also by reading RecentSearches straight from the activity, so
 * each assertion sees what was stored as well as what was drawn.
 */
package com.solvivio.app.ui.search

import android.content.Intent
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.solvivio.app.AppTestBase
import com.solvivio.app.data.Format
import com.solvivio.app.data.RecentSearches
import com.solvivio.app.data.Repository
import com.solvivio.app.data.TickerRow
import com.solvivio.app.ui.ticker.TickerViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SearchTickerTest : AppTestBase() {
    /**
     * A getter, so each use looks the field up again in the current tree rather than holding a
     * node from an earlier screen.
     */
    private val field get() = app.onNode(hasSetTextAction())

    private fun openSearch() = app.onNodeWithContentDescription("Search").performClick()

    /** Searches [query] and opens [symbol] from the results. */
    private fun open(query: String, symbol: String) {
        field.performTextInput(query)
        waitFor(symbol)
        app.onNodeWithText(symbol).performClick()
        // Waiting for the "Sources" text shows the ticker screen has replaced the results before
        // the caller goes on.
        waitFor("Sources", substring = true)
    }

    /**
     * Read afresh on each access, so polling inside until sees each new state value as loads
     * finish.
     */
    private val ticker get() = vm<TickerViewModel>("AAPL/7d").state.value

    @Test fun typingSearchesAfterAPauseAndBackReturns() {
        openSearch()
        field.assertIsFocused()
        field.performTextInput("apple")
        waitFor("AAPL")
        field.performTextClearance()
        field.performTextInput("zzzz")
        // Clearing first matters, because otherwise "zzzz" would be appended to "apple".
        waitFor("No results for “zzzz”")
        app.onNodeWithContentDescription("Back").performClick()
        // "Runway ↓" is text expected on the screen that search was opened from.
        waitFor("Runway ↓")
    }

    @Test fun openedTickersAreRecentNewestFirstAndClearEmptiesThem() {
        openSearch()
        open("apple", "AAPL")
        app.onNodeWithText("Back").performClick()
        open("microsoft", "MSFT")
        app.onNodeWithText("Back").performClick()
        waitFor("Recent")
        // MSFT was opened last, so it leads.
        assertEquals(listOf("MSFT", "AAPL"), RecentSearches.load(app.activity).map { it.symbol })
        app.onNodeWithText("AAPL").performClick()
        waitFor("Sources", substring = true)
        app.onNodeWithText("Back").performClick()
        // Reopening AAPL from the Recent list moves it to the front rather than adding a second
        // AAPL.
        assertEquals(listOf("AAPL", "MSFT"), RecentSearches.load(app.activity).map { it.symbol })
        app.onNodeWithText("Clear").performClick()
        app.onNodeWithText("Recent").assertDoesNotExist()
        assertEquals(emptyList<RecentSearches.Entry>(), RecentSearches.load(app.activity))
    }

    @Test fun recentSearchesKeepTheNewestEightWithoutRepeats() {
        val ctx = app.activity
        // Nine distinct symbols are added, one more than the eight kept, and S1 gets a null name
        // to check that a missing name is stored.
        for (i in 1..9) RecentSearches.add(ctx, "S$i", if (i == 1) null else "Name $i")
        RecentSearches.add(ctx, "S5", "Name 5")
        val recent = RecentSearches.load(ctx)
        // S1, the oldest, falls off past eight, and re-adding S5 moves it to the front with no
        // duplicate.
        assertEquals(listOf("S5", "S9", "S8", "S7", "S6", "S4", "S3", "S2"), recent.map { it.symbol })
        RecentSearches.add(ctx, "S1", null)
        // Re-adding a symbol that fell off puts it back first, with its null name kept.
        assertEquals(RecentSearches.Entry("S1", null), RecentSearches.load(ctx).first())
    }

    @Test fun tickerShowsTheQuoteOverTheRowTheProfileAndOpensSources() {
        // Seeds a cached row priced 1.0 with a change of 99.0; the later check that the quote
        // price differs shows the screen shows the loaded quote rather than this row.
        Repository.remember(listOf(TickerRow("AAPL", price = 1.0, changePct = 99.0)))
        openSearch()
        open("apple", "AAPL")
        until { ticker.detail != null }
        val quote = ticker.quote!!
        app.onNodeWithText(Format.price(quote.price)).assertExists()
        app.onNodeWithText(Format.pct(quote.changePct, 2)).assertExists()
        assertNotEquals(1.0, quote.price)
        val profile = ticker.detail!!.profile!!
        app.onNodeWithText(profile.name!!).assertExists()
        app.onNodeWithText("${profile.sector} · ${profile.industry}").assertExists()
        app.onNodeWithText("Sources (${ticker.detail!!.items.size})").assertExists()
        val source = ticker.detail!!.items.first()
        // Tapping a source should open its permalink in another app, which Robolectric records as
        // the next started activity.
        app.onNodeWithText(source.text).performClick()
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to source.permalink, intent.action to intent.dataString)
    }

    @Test fun unknownSymbolGivesTheErrorLine() {
        // Built directly, without the UI, so only the loading and error path is exercised.
        val vm = TickerViewModel("ZZZZ", "7d")
        until { !vm.state.value.loading }
        assertEquals("Couldn't load ZZZZ. Try again.", vm.state.value.error)
    }

    @Test fun rangeChipsLoadThatRangesCandlesAndOnlyTheLatestLands() {
        openSearch()
        open("apple", "AAPL")
        until { ticker.candles.isNotEmpty() }
        app.onNodeWithText("1Y").performClick()
        // The 1y range is expected to give 52 candles.
        until { ticker.range == "1y" && ticker.candles.size == 52 }
        val candles = ticker.candles
        app.onNodeWithText("1Y").performClick()
        // Tapping the selected chip again keeps the same list instance, so no reload took place.
        assertSame(candles, ticker.candles)
        val vm = vm<TickerViewModel>("AAPL/7d")
        vm.setRange("5y")
        // Two requests in a row: the 5y one starts first, but only the 24h one may land.
        vm.setRange("24h")
        until { ticker.candles.size == 24 }
        // The pause gives a late 5y response time to arrive, and the count staying at 24 shows it
        // was discarded.
        Thread.sleep(500)
        assertEquals(24, ticker.candles.size)
    }
}
