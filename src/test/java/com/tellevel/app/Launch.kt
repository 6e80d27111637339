package com.tellevel.app

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.view.drawToBitmap
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's run command, not a test: starts the stand-in site, launches the app as Android
 * does (the manifest's Application, then MainActivity from a launcher intent), prints the texts
 * the feed shows and saves a screenshot of it to target/feed.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    private val origin = Site.origin

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        rule.waitUntil(20_000) {
            rule.onAllNodesWithText("min read", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        Thread.sleep(2_000) // let the covers arrive
        rule.waitForIdle()
        println("Feed of the site at $origin:")
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .forEach { node -> node.config[SemanticsProperties.Text].forEach { println("  ${it.text}") } }
        val png = File("target/feed.png")
        rule.activityRule.scenario.onActivity { a ->
            png.outputStream().use { a.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: ${png.absolutePath}")
    }
}
