package com.solvivio.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.solvivio.app.data.Repository
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The real app (manifest's application and MainActivity) against the stub backend, on a phone-sized screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
abstract class AppTestBase {
    // Repository is app-wide state that outlives one test's application.
    @get:Rule(order = 0) val backend = object : ExternalResource() {
        override fun before() {
            Backend.start()
            Repository.window.value = "7d"
            Repository.selected.value = null
        }
    }

    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    /** Waits, running the main looper, as coroutines of view models outside the screens need. */
    fun until(condition: () -> Boolean) = app.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    fun waitFor(text: String, substring: Boolean = false) =
        until { app.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    inline fun <reified T : ViewModel> vm(key: String? = null): T = ViewModelProvider(app.activity).let {
        if (key == null) it[T::class.java] else it[key, T::class.java]
    }

    /** A new start of the screens: fresh view models, as after the app is opened again. */
    fun restart() {
        app.activity.viewModelStore.clear()
        app.activityRule.scenario.recreate()
    }

    /** The screen drawn in software: the Compose test's captureToImage waits for a frame-commit
     *  callback that Robolectric never makes. */
    fun screenshot(): Bitmap {
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        app.runOnUiThread { view.draw(Canvas(bitmap)) }
        return bitmap
    }
}
