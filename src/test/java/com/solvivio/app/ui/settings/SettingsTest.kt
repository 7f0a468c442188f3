/*
 * Checks the settings screen's appearance, analytics and offline behaviour against the running
 * app. Appearance and the analytics opt-out are each checked twice: once on screen, then by
 * resetting the in-memory value and calling init again, which stands for the next start reading
 * the stored choice. The Firebase test registers an app with made-up options and deletes it in
 * finally, so other tests still run without Firebase. The offline test loads data while the
 * backend is up, stops it and restarts, then expects saved answers on each screen.
 */
package com.solvivio.app.ui.settings

import android.graphics.Color
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.solvivio.app.AppTestBase
import com.solvivio.app.Backend
import com.solvivio.app.BuildConfig
import com.solvivio.app.data.Analytics
import com.solvivio.app.data.Appearance
import com.solvivio.app.data.Repository
import com.solvivio.app.data.ThemeMode
import com.solvivio.app.ui.board.BoardViewModel
import com.solvivio.app.ui.quadrant.QUADRANT_COUNT
import com.solvivio.app.ui.quadrant.QuadrantViewModel
import com.solvivio.app.ui.trends.TRENDS_COUNT
import com.solvivio.app.ui.trends.TrendsViewModel
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsTest : AppTestBase() {
    private fun openSettings() = app.onNodeWithText("Settings").performClick()

    /**
     * Averages the red, green and blue of one pixel near the left edge at y 600, giving 0 to 255;
     * the tests treat above 200 as light and below 60 as dark.
     */
    private fun brightness() = screenshot().getPixel(4, 600).let { (Color.red(it) + Color.green(it) + Color.blue(it)) / 3 }

    @Test fun appearanceRecoloursTheWholeAppAtOnceAndIsStored() {
        openSettings()
        assertTrue(brightness() > 200)
        app.onNodeWithText("Dark").performClick()
        waitFor("Always dark, whatever the phone is set to.")
        assertTrue(brightness() < 60)
        // The screen stays dark after moving to Board, so the theme applies to the whole app, not
        // only to settings.
        app.onNodeWithText("Board").performClick()
        assertTrue(brightness() < 60)
        // The next start reads the stored choice.
        Appearance.mode.value = ThemeMode.System
        Appearance.init(app.activity)
        // The value was System just before init, so Dark here can only come from storage.
        assertEquals(ThemeMode.Dark, Appearance.mode.value)
    }

    @Test fun withoutFirebaseAnalyticsIsInertAndTheSwitchSaysSo() {
        openSettings()
        assertFalse(Analytics.configured)
        // Without a Firebase app, the analytics switch is shown but disabled.
        app.onNode(isToggleable()).assertIsNotEnabled()
        waitFor("Not active in this build.", substring = true)
        // The footer names the build version and the host part of the API base URL.
        app.onNodeWithText("solvivio ${BuildConfig.VERSION_NAME} · data from ${URI(BuildConfig.API_BASE_URL).authority}")
            .assertExists()
    }

    @Test fun withFirebaseTheOptOutIsStoredAndReadBackAtTheNextStart() {
        val options = FirebaseOptions.Builder().setApplicationId("1:1:android:1").setApiKey("key").setProjectId("p").build()
        val firebase = FirebaseApp.initializeApp(app.activity, options)
        try {
            Analytics.init(app.activity)
            assertTrue(Analytics.configured)
            openSettings()
            app.onNode(isToggleable()).assertIsEnabled().performClick()
            // Tapping the enabled switch turns analytics off.
            assertFalse(Analytics.enabled.value)
            Analytics.enabled.value = true
            // Setting true in memory and then calling init again must read back the stored false.
            Analytics.init(app.activity)
            assertFalse(Analytics.enabled.value)
        } finally {
            // Removing the app in finally keeps later tests on the unconfigured path even if an
            // assertion fails.
            firebase.delete()
        }
    }

    @Test fun savedAnswersShowOnEveryScreenAfterARestartWhenOffline() {
        app.onNodeWithText("Trends").performClick()
        // Both screens must finish loading while the backend is up, so their answers are saved
        // before it stops.
        until { !vm<TrendsViewModel>().state.value.loading && !vm<BoardViewModel>().state.value.loading }
        Backend.stop()
        restart()
        until { vm<TrendsViewModel>().state.value.error != null }
        // An error is shown, yet all TRENDS_COUNT series are present, so they came from saved
        // data.
        assertEquals(TRENDS_COUNT, vm<TrendsViewModel>().state.value.series.size)
        app.onNodeWithText("Quadrant").performClick()
        until { vm<QuadrantViewModel>().state.value.error != null }
        assertEquals(QUADRANT_COUNT, vm<QuadrantViewModel>().state.value.tickers.size)
        app.onNodeWithText("Board").performClick()
        waitFor("Offline · showing saved data from just now")
    }

    @Test fun summaryIsDecodedFromTheBackend() {
        // Calls the API directly, apart from the view model, so the decoded summary can be
        // compared with the board's own total.
        val summary = runBlocking { Repository.api.summary() }
        until { vm<BoardViewModel>().state.value.total > 0 }
        assertEquals(vm<BoardViewModel>().state.value.total, summary.tickers)
        // A positive id shows that the nested last scan object was decoded as well.
        assertTrue(summary.lastScan.id > 0)
    }
}
