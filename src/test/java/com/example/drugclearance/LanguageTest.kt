/*
 * Picks Romanian from the menu, then checks that the home screen comes back in Romanian and that
 * the choice survives the system forgetting it. SystemAppLocales posts the qualifier change to the
 * main looper. For that reason homeShowsRomanian idles the looper and advances past the splash
 * before it looks for the translated button.
 */
package com.example.drugclearance

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLocaleManager
import org.robolectric.shadows.ShadowLooper

/** Job 12: the app language chosen from the menu. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SystemAppLocales::class])
class LanguageTest {

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun homeShowsRomanian() {
        ShadowLooper.idleMainLooper()
        rule.mainClock.advanceTimeBy(1_000)
        rule.onNodeWithText("Calculează").assertExists()
    }

    @Test fun romanianRestartsTheAppInRomanianAndIsKept() {
        rule.startHome()
        rule.menu("Română")
        homeShowsRomanian()

        // The activity starting again on a system that has forgotten the choice applies the saved one.
        assertEquals("ro", rule.activity.getSharedPreferences("fit2drive", Context.MODE_PRIVATE).getString("app_locale", null))
        // Clearing the shadow's stored locales and forcing English qualifiers leaves the app's own
        // saved preference as the only thing that can bring Romanian back.
        ShadowLocaleManager.reset()
        RuntimeEnvironment.setQualifiers("+en")
        homeShowsRomanian()
    }
}
