/*
 * Drives MainActivity under Robolectric through the home screen as a user would. The shared
 * helpers fill the profile, pick a mode and tap Calculate, and the result is then read back from
 * the semantics tree. Each test starts from a fresh activity, and restart recreates it to check
 * what persists. The shadow application records started activities, so menu links and sharing are
 * checked as intents.
 */
package com.example.drugclearance

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home screen's jobs, run from MainActivity as a user runs them. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The result body is the first node whose text contains a bullet, and its spans are joined
     * with the default ", " separator. Asserting the Result heading first makes the test fail
     * early if the calculation stayed on the form.
     */
    private fun resultText(): String {
        rule.onNodeWithText("Result").assertIsDisplayed()
        return rule.onNode(hasText("•", substring = true)).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString { it.text }
    }

    private fun drinksResult(sex: String): String {
        rule.fillProfile()
        rule.tap(sex)
        rule.type("Number of drinks", "4")
        rule.type("Hours since the first drink", "2")
        rule.calculate()
        return resultText()
    }

    private fun restart() {
        // The clock is advanced after recreation so the splash passes and the home content is
        // composed again.
        rule.activityRule.scenario.recreate()
        rule.mainClock.advanceTimeBy(1_000)
    }

    @Test fun disclaimerIsAcceptedOnceAndCanBeShownAgain() {
        rule.startHome(acceptDisclaimer = false)
        rule.onNodeWithText("I understand").performClick()
        rule.onNodeWithText("I understand").assertDoesNotExist()
        restart()
        rule.onNodeWithText("I understand").assertDoesNotExist()

        // Choosing Disclaimer from the menu must clear the stored acceptance, because the dialog
        // is expected again after the next restart.
        rule.menu("Disclaimer")
        restart()
        rule.onNodeWithText("I understand").assertIsDisplayed()
    }

    @Test fun instructionsOpenFromTheMenuAndClose() {
        rule.startHome()
        rule.menu("Instructions")
        rule.onNodeWithText("Fill in your profile", substring = true).assertIsDisplayed()
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Fill in your profile", substring = true).assertDoesNotExist()
    }

    @Test fun contactAndDonateOpenTheBrowser() {
        rule.startHome()
        val app = shadowOf(rule.activity.application)
        for ((item, url) in listOf("Contact" to "https://forms.example/contact", "Donate" to "https://donate.example/fit2drive")) {
            rule.menu(item)
            // nextStartedActivity takes the intent off the shadow's queue, so each pass of the
            // loop sees only the intent its own menu tap started.
            val started = app.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }
    }

    @Test fun anEmptyProfileFieldShowsTheMessageAndStaysHome() {
        rule.startHome()
        rule.fillProfile(weightKg = "")
        rule.calculate()
        rule.onNodeWithText("Fill in your profile first", substring = true).performScrollTo().assertIsDisplayed()
        rule.onNodeWithText("Calculate").assertExists()
    }

    @Test fun alcoholFromDrinksDependsOnSex() {
        rule.startHome()
        val male = drinksResult("M")
        // Four drinks over two hours for an 80 kg male profile pin both figures. For the female
        // run only the second line is compared, and it must differ, which requires sex to enter
        // the calculation.
        assertTrue(male, "Estimated BAC now: 0.73 ‰" in male && "Time to 0.00‰: 4h 51m" in male)
        rule.onNodeWithText("Back").performClick()
        assertNotEquals(male.lines()[1], drinksResult("F").lines()[1])
    }

    @Test fun alcoholFromBacChipOrTypedValue() {
        rule.startHome()
        rule.fillProfile()
        rule.tap("BAC")
        rule.tap("0.8‰")
        rule.calculate()
        assertTrue(resultText().contains("(0.8–3.0‰)"))

        rule.onNodeWithText("Back").performClick()
        rule.fillProfile()
        rule.tap("BAC")
        rule.type("Measured BAC (‰)", "-1")
        rule.calculate()
        rule.onNodeWithText("Invalid BAC value.").assertIsDisplayed()
    }

    @Test fun drugWindowForTheChosenSubstanceAndDoses() {
        rule.startHome()
        rule.fillProfile()
        rule.tap("Drugs")
        rule.tap("THC (Cannabis)")
        // 1.5 doses gives the same window as 1 dose in the estimator tests, so fractional doses
        // fall into the step below them.
        rule.type("Quantity (doses)", "1.5")
        rule.calculate()
        assertTrue(resultText().contains("Estimated detection window: 7 – 30 hours"))
    }

    @Test fun resultIsSharedAndBackReturnsHome() {
        rule.startHome()
        rule.fillProfile()
        rule.tap("Drugs")
        rule.calculate()
        val text = resultText()
        rule.onNodeWithText("Share").performClick()
        val chooser = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the send intent as an extra, and the shared text must equal the
        // on-screen result exactly.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT))

        rule.onNodeWithText("Back").performClick()
        rule.onNodeWithText("Calculate").assertExists()
        rule.onNodeWithText("Ana").assertExists()
    }
}
