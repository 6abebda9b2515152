/*
 * Runs the real MainActivity and replays a comma-separated list of steps from the steps system
 * property; after the start and after each step it saves a PNG of the screen and prints the
 * screen's texts and the last spoken line.
 */
package com.example.sophiaspace

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start (see README): MainActivity under Robolectric, driven by the steps in -Dsteps. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Some screens never settle: after each step the app runs 1.5 s.
        compose.mainClock.autoAdvance = false
        readyTts()
        // Picture 00 is the screen before any step.
        show(0)
        // Blank entries are skipped; a step starting with type: types the rest into the focused
        // field, and any other step is text to tap.
        System.getProperty("steps").orEmpty().split(",").filter { it.isNotBlank() }.forEachIndexed { i, step ->
            if (step.startsWith("type:")) {
                compose.onNode(isFocused()).performTextInput(step.removePrefix("type:"))
            } else {
                compose.tapText(step)
            }
            show(i + 1)
        }
    }

    private fun show(n: Int) {
        compose.runFor(1_500)
        val view = compose.activity.window.decorView
        // The bitmap is drawn from the decor view; the NATIVE graphics mode above makes
        // Robolectric render real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Two-digit numbers keep the files in step order when sorted by name.
        val file = File("target/screens/%02d.png".format(n)).apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The unmerged tree lists every node's own text rather than merging it into its parent's.
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("[$n] $file: ${texts.joinToString(" | ")}\n[$n] spoken: ${lastSpoken()}")
    }
}
