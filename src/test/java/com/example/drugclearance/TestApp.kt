/*
 * Extension helpers shared by the screen tests that act on the compose rule as a user does. They
 * find nodes by their exact visible text, scroll them into view, then click them or replace their
 * text. The labels are in English, so the helpers match only an English screen.
 */
package com.example.drugclearance

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Passes the splash and, unless told not to, accepts the first-run disclaimer. */
fun AppRule.startHome(acceptDisclaimer: Boolean = true) {
    // One second of test clock passes the splash, the same delay the other tests advance by.
    mainClock.advanceTimeBy(1_000)
    if (acceptDisclaimer) onNodeWithText("I understand").performClick()
}

/**
 * Replacing rather than appending means an empty string clears the field.
 */
fun AppRule.type(label: String, text: String) = onNodeWithText(label).performScrollTo().performTextReplacement(text)

fun AppRule.tap(text: String) = onNodeWithText(text).performScrollTo().performClick()

fun AppRule.fillProfile(weightKg: String = "80") {
    type("Name", "Ana"); type("Age (years)", "30"); type("Weight (kg)", weightKg); type("Height (cm)", "175")
}

fun AppRule.calculate() = tap("Calculate")

fun AppRule.menu(item: String) {
    onNodeWithContentDescription("Menu").performClick()
    onNodeWithText(item).performClick()
}
