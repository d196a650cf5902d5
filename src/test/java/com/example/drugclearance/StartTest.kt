/*
 * Checks the launch with the clock held still. The splash covers the window before the home form
 * exists, and one second later the form and the Disclaimer link appear. Native graphics mode lets
 * the decor view draw into a real bitmap. That bitmap is used to check a splash pixel and to save
 * the final screen as a PNG, and every visible text is printed.
 */
package com.example.drugclearance

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start as a user sees it; also the README's start command (texts printed, target/screen.png). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun screen(): Bitmap {
        val view = rule.activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    @Test fun splashThenHomeForm() {
        // With auto-advance off, the splash stays up until the clock is moved by hand.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("Calculate").assertDoesNotExist()
        val splash = screen()
        // splash_full is the app's blue, cropped to fill the screen.
        assertEquals(Color.rgb(0x14, 0x4E, 0x75), splash.getPixel(2, splash.height / 2))

        rule.mainClock.advanceTimeBy(1_000)
        rule.onNodeWithText("Calculate").assertExists()
        rule.onNodeWithText("Disclaimer").assertIsDisplayed()

        // The unmerged tree lists each text node on its own, so texts merged into a parent's
        // semantics are still printed separately.
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("Screen texts: $texts")
        File("target/screen.png").outputStream().use { screen().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
