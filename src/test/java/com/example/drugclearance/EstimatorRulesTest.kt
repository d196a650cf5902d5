/*
 * Calls the estimate functions directly on the boundary cases the screen tests never reach: BAC
 * band edges, an empty time, the dose steps of a drug window and profile validation. Each test
 * asserts on substrings of the returned text, so any change of wording in those strings breaks
 * these tests.
 */
package com.example.drugclearance

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The branches that the estimates rest on and that the screen tests do not take. */
class EstimatorRulesTest {

    @Test fun bacBandsIncludeTheirLowerBound() {
        // Each band is keyed by its own lower edge, plus 0.19 just under the first edge, so a
        // comparison that left out the lower bound would move every key into the band below it.
        val bands = mapOf(0.19f to "(below 0.2‰)", 0.2f to "(0.2–0.4‰)", 0.4f to "(0.4–0.8‰)", 3.0f to "(≥ 3.0‰)")
        for ((bac, band) in bands) assertTrue(bac.toString(), estimateAlcoholFromBAC(bac).contains(band))
    }

    @Test fun noTimeLeftShowsADash() {
        assertTrue(estimateAlcoholFromBAC(0.5f).contains("Time to 0.8‰: —"))
        val sober = estimateAlcoholFromDrinks(Sex.M, 80f, 0, 0f)
        assertTrue(sober.contains("Time to 0.8‰: —") && sober.contains("Time to 0.00‰: —"))
    }

    @Test fun dosesScaleTheWindowInSteps() {
        // The window does not grow in proportion: half a dose moves only the upper end, while one
        // dose moves both ends.
        val windows = mapOf(0f to "6 – 24", 0.5f to "6 – 26", 1f to "7 – 30", 2f to "9 – 36")
        for ((doses, window) in windows) {
            assertTrue(doses.toString(), estimateDrugWindow(Substance.THC, doses).contains("window: $window hours"))
        }
    }

    @Test fun safeUserOrNullRejectsMissingOrNonPositiveValues() {
        assertNotNull(safeUserOrNull("Ana", Sex.F, 30, 60f, 165))
        assertNull(safeUserOrNull(" ", Sex.F, 30, 60f, 165))
        assertNull(safeUserOrNull("Ana", Sex.F, 0, 60f, 165))
        assertNull(safeUserOrNull("Ana", Sex.F, null, 60f, 165))
        assertNull(safeUserOrNull("Ana", Sex.F, 30, 0f, 165))
        assertNull(safeUserOrNull("Ana", Sex.F, 30, null, 165))
        assertNull(safeUserOrNull("Ana", Sex.F, 30, 60f, 0))
    }
}
