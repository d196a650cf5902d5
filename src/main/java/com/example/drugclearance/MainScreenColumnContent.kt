/*
 * Builds the main input form as Compose UI: user details, a switch between alcohol and drug modes,
 * the inputs for the chosen mode, a calculate button and a result block. Every value lives in a
 * MutableState passed in by the caller, so each edit writes straight into shared state and
 * recomposition redraws the form from it. Numeric fields filter keystrokes as they arrive, and
 * parsing later turns commas into dots. The button checks the user fields, picks one of three
 * estimate functions from the mode and input choice, then stores, offers a retest for, and hands
 * on the resulting text.
 */
package com.example.drugclearance

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Holds no state of its own: it reads and writes only caller-owned holders, and uses ctx for
 * toasts, string lookups, the retest prompt and sharing.
 */
class MainScreenColumnContent(
    private val name: MutableState<String>,
    private val bacPermille: MutableState<String>,
    private val substance: MutableState<Substance>,
    private val quantity: MutableState<String>,
    private val sex: MutableState<Sex>,
    private val age: MutableState<String>,
    private val weightKg: MutableState<String>,
    private val heightCm: MutableState<String>,
    private val mode: MutableState<Mode>,
    private val alcoholInput: MutableState<AlcoholInput>,
    private val drinks: MutableState<String>,
    private val hours: MutableState<String>,
    private val selectedThreshold: MutableState<Float>,
    private val haptics: HapticFeedback,
    private val ctx: Context,
    private val onCalculated: (String) -> Unit,
    private val result: MutableState<String>,
) {
    /**
     * Declared as an extension on ColumnScope, so it can only be called inside a Column; it adds
     * one inner Column with 16 dp padding and 16 dp gaps between rows.
     */
    @Composable
    fun ColumnScope.Content() {
        // ===== FORM CONTENT =====
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // --- User info ---
                    OutlinedTextField(
                        value = name.value,
                        onValueChange = { name.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.name)) }
                    )
                    // The two chips act as a radio pair: a chip's selected flag is recomputed from
                    // sex.value on each composition, and a tap only overwrites that one value.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        SimpleChip("M", sex.value == Sex.M, { sex.value = Sex.M })
                        SimpleChip("F", sex.value == Sex.F, { sex.value = Sex.F })
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Age and height keep digits only, so toIntOrNull can fail only on an
                        // empty field or a number too large for Int, for example "99999999999".
                        // Either case becomes 0 and disables the button.
                        OutlinedTextField(
                            value = age.value,
                            onValueChange = { age.value = it.filter(Char::isDigit) },
                            modifier = Modifier.weight(1f),
                            label = { Text(stringResource(R.string.age)) },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )
                        // Weight keeps dots and commas but does not limit how many there are. For
                        // "7,5,2", the comma replacement gives "7.5.2", which does not parse. That
                        // falls back to 0 and keeps the button disabled.
                        OutlinedTextField(
                            value = weightKg.value,
                            onValueChange = {
                                weightKg.value = it.filter { c -> c.isDigit() || c == '.' || c == ',' }
                            },
                            modifier = Modifier.weight(1f),
                            label = { Text(stringResource(R.string.weight_kg)) },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )
                        OutlinedTextField(
                            value = heightCm.value,
                            onValueChange = { heightCm.value = it.filter(Char::isDigit) },
                            modifier = Modifier.weight(1f),
                            label = { Text(stringResource(R.string.height_cm)) },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )
                    }

                    // --- Mode Tabs ---
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Switching tabs changes only mode.value. Values typed under the other tab
                        // stay in their state and reappear when the user switches back.
                        SimpleChip(stringResource(R.string.tab_alcohol), mode.value == Mode.ALCOHOL, { mode.value = Mode.ALCOHOL })
                        SimpleChip(stringResource(R.string.tab_drugs), mode.value == Mode.DRUGS, { mode.value = Mode.DRUGS })
                    }

                    // Only the inputs for the current mode, and within alcohol for the current
                    // input type, are composed. The click handler below follows the same two
                    // choices.
                    if (mode.value == Mode.ALCOHOL) {
                        // Input mode for alcohol
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // Chooses between entering a drink count with elapsed hours and
                            // entering a blood alcohol value directly.
                            SimpleChip(stringResource(R.string.alcohol_input_drinks), alcoholInput.value == AlcoholInput.DRINKS, { alcoholInput.value = AlcoholInput.DRINKS })
                            SimpleChip(stringResource(R.string.alcohol_input_bac), alcoholInput.value == AlcoholInput.BAC, { alcoholInput.value = AlcoholInput.BAC })
                        }

                        if (alcoholInput.value == AlcoholInput.DRINKS) {
                            // UI: drinks + hours
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                // Drinks accept digits only, so the count is always a whole
                                // number, while hours accept a decimal with either separator.
                                OutlinedTextField(
                                    value = drinks.value,
                                    onValueChange = { drinks.value = it.filter { c -> c.isDigit() } },
                                    modifier = Modifier.weight(1f),
                                    label = { Text(stringResource(R.string.drinks)) },
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                                )
                                OutlinedTextField(
                                    value = hours.value,
                                    onValueChange = { hours.value = it.filter { c -> c.isDigit() || c == '.' || c == ',' } },
                                    modifier = Modifier.weight(1f),
                                    label = { Text(stringResource(R.string.hours)) },
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                                )
                            }
                        } else {
                            // Typing here does not update selectedThreshold, so a quick-pick chip
                            // can stay highlighted after the text has been edited to another
                            // value.
                            OutlinedTextField(
                                value = bacPermille.value,
                                onValueChange = { bacPermille.value = it.filter { c -> c.isDigit() || c == '.' || c == ',' } },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text(stringResource(R.string.bac_permille)) },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                            )
                            Text(stringResource(R.string.quick_pick_label))
                            // Quick-pick chips that fill in the BAC value
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Each tap sets both the highlight and the text field. Locale.US
                                // formatting writes a dot separator whatever the device locale, so
                                // 3.0f becomes "3.0". The highlight check compares the stored
                                // float with the same literal, so it matches exactly.
                                for (t in listOf(0.2f, 0.4f, 0.8f, 3.0f)) {
                                    ThresholdChip(
                                        String.format(Locale.US, "%.1f", t),
                                        selectedThreshold.value == t,
                                        Color(0xFF1F6F8B)
                                    ) {
                                        selectedThreshold.value = t
                                        bacPermille.value = String.format(Locale.US, "%.1f", t)
                                    }
                                }
                            }
                        }
                    } else {
                        // Drugs UI
                        Text(stringResource(R.string.saliva_hint))
                        // Options are labels in Substance.entries order. A pick maps back through
                        // a reverse lookup in substanceLabels, and if no entry's value equals the
                        // picked label, THC is used.
                        val substanceOptions = Substance.entries.map { labelOf(it) }
                        DropdownField(
                            label = stringResource(R.string.substance),
                            value = labelOf(substance.value),
                            options = substanceOptions,
                            onPick = { newLabel ->
                            substance.value = substanceLabels.entries.firstOrNull { e -> e.value == newLabel }?.key ?: Substance.THC
                        })
                        OutlinedTextField(
                            value = quantity.value,
                            onValueChange = { quantity.value = it.filter { c -> c.isDigit() || c == '.' || c == ',' } },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(stringResource(R.string.quantity)) },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )
                    }

                    // Only the user fields gate the button, and mode inputs are not checked, so
                    // empty drinks, hours, BAC or quantity still allow a calculation. For example,
                    // weight "72,5" becomes 72.5, which is greater than 0 and passes.
                    val canCalc = name.value.isNotBlank() &&
                      (age.value.toIntOrNull() ?: 0) > 0 &&
                      (weightKg.value.replace(',', '.').toFloatOrNull() ?: 0f) > 0f &&
                      (heightCm.value.toIntOrNull() ?: 0) > 0

                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        // Haptic feedback runs on every tap, before validation, so even a rejected
                        // tap vibrates.
                        Button(
                            onClick = {
                                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                val user = safeUserOrNull(
                                    name.value,
                                    sex.value,
                                    age.value.toIntOrNull(),
                                    weightKg.value.replace(',', '.').toFloatOrNull(),
                                    heightCm.value.toIntOrNull()
                                ) ?: run {
                                    // Shown when safeUserOrNull returns null. The labelled return
                                    // then leaves only this click lambda, so result, the retest
                                    // prompt and onCalculated are all skipped, and the previous
                                    // result stays on screen.
                                    Toast.makeText(ctx, ctx.getString(R.string.fill_user_fields), Toast.LENGTH_LONG).show()
                                    return@Button
                                }
                                val text = if (mode.value == Mode.ALCOHOL) {
                                    if (alcoholInput.value == AlcoholInput.DRINKS) {
                                        // Sex and weight come from the validated user rather than
                                        // the raw fields. Blank drinks or hours become 0 and 0f
                                        // instead of blocking the call.
                                        estimateAlcoholFromDrinks(
                                            sex = user.sex,
                                            weightKg = user.weightKg,
                                            drinks = drinks.value.toIntOrNull() ?: 0,
                                            hours = hours.value.replace(',', '.').toFloatOrNull() ?: 0f
                                        )
                                    } else {
                                        // Uses only the BAC value, not any user data. A blank or
                                        // unparsable entry such as "0.4.1" becomes 0f.
                                        estimateAlcoholFromBAC(
                                            bacPermille = bacPermille.value.replace(',', '.').toFloatOrNull() ?: 0f
                                        )
                                    }
                                } else {
                                    // Quantity falls back to 0f when it is blank or fails to
                                    // parse, the same as the alcohol inputs.
                                    estimateDrugWindow(
                                        substance = substance.value,
                                        amount = quantity.value.replace(',', '.').toFloatOrNull() ?: 0f
                                    )
                                }
                                result.value = text
                                maybeAskToScheduleRetest(ctx, text)
                                onCalculated(text)
                            },
                            modifier = Modifier.height(48.dp),
                            enabled = canCalc
                        ) { Text(stringResource(R.string.start_calculation)) }
                    }

                    // The share lambda reads result.value when it is tapped, so it sends whatever
                    // result is showing at that moment, including text from an earlier
                    // calculation.
                    ResultBlock(result.value) { shareText(ctx, "Fit2Drive", result.value) }

                }
    }
}
