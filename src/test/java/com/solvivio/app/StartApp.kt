package com.solvivio.app

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Test

/**
 * The app's start here: the stub backend, then the manifest's SolvivioApplication and MainActivity
 * under Robolectric. Waits for the Board's rows, prints the text on the screen and saves a picture
 * of it to target/start/board.png. Run by `mvn test -Dtest=StartApp` (see README).
 */
class StartApp : AppTestBase() {
    @Test fun start() {
        until { screenText().any { Regex("""^\$[0-9.]+[KMBT]$""").matches(it) } }
        println("---- screen text ----")
        screenText().forEach(::println)
        val png = File("target/start/board.png").apply { parentFile.mkdirs() }
        png.outputStream().use { screenshot().compress(Bitmap.CompressFormat.PNG, 100, it) }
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
