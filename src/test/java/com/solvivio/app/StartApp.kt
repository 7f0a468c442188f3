package com.solvivio.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here: the stub backend, then the manifest's SolvivioApplication and MainActivity
 * under Robolectric. Waits for the Board's rows, prints the text on the screen and saves a picture
 * of it to target/start/board.png. Run by `mvn test -Dtest=StartApp` (see README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class StartApp {
    companion object {
        @JvmStatic @BeforeClass fun backend() = Backend.start()
    }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        app.waitUntil(30_000) { screenText().any { Regex("""^\$[0-9.]+[KMBT]$""").matches(it) } }
        println("---- screen text ----")
        screenText().forEach(::println)
        val png = File("target/start/board.png").apply { parentFile.mkdirs() }
        // Drawn in software: the Compose test's captureToImage waits for a frame-commit callback
        // that Robolectric never makes.
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        app.runOnUiThread { view.draw(Canvas(bitmap)) }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- picture: ${png.absolutePath} ----")
    }

    private fun screenText(): List<String> {
        val out = ArrayList<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[$it]" }
            n.children.forEach(::walk)
        }
        walk(app.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return out
    }
}
