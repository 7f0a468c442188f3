/*
 * Walks the app's bottom tabs end to end: it waits for the board's view model to hold rows, checks
 * the first symbol is shown, then taps each tab and waits for text only that screen draws.
 */
package com.solvivio.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.solvivio.app.ui.board.BoardViewModel
import org.junit.Test

class AppTest : AppTestBase() {
    @Test fun startsOnTheBoardWithRowsAndEachTabOpensItsScreen() {
        until { vm<BoardViewModel>().state.value.rows.isNotEmpty() }
        app.onNodeWithText(vm<BoardViewModel>().state.value.rows.first().symbol).assertExists()
        app.onNodeWithText("Quadrant").performClick()
        waitFor("size = mentions in", substring = true)
        app.onNodeWithText("Trends").performClick()
        waitFor("Sentiment trends")
        app.onNodeWithText("Settings").performClick()
        waitFor("Appearance")
        app.onNodeWithText("Board").performClick()
        waitFor("Runway ↓")
    }
}
