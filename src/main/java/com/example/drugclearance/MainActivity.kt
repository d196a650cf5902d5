/*
 * Runs a single-activity Compose app that collects a user profile and then either alcohol inputs
 * (a drink count with elapsed hours, or a typed BAC) or a substance with an amount. It turns these
 * into a plain-text estimate and shows it on a result screen. DrugClearanceApp holds the screen
 * state and gives MainScreen a callback; MainScreen checks the profile through safeUserOrNull,
 * calls one estimator, then passes the text to maybeAskToScheduleRetest and to the callback. The
 * reminder path parses the first time span back out of that text, so the estimators' wording and
 * formatHours' "Xh Ym" shape must stay matched to extractEarliestMinutes' patterns.
 * scheduleRetestAt sets an alarm that fires RetestReminderReceiver; both share one preferences
 * file, which also holds the app language and disclaimer acceptance.
 */
package com.example.drugclearance

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Shapes
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationCompat
import androidx.core.os.LocaleListCompat
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.delay

// ---------------- UI STATE

enum class Substance { THC, AMPHETAMINE, COCAINE, MDMA, BENZODIAZEPINES, OPIATES }


/**
 * Selects which alcohol form MainScreen shows and which estimator its calculate button calls:
 * DRINKS goes to estimateAlcoholFromDrinks and BAC goes to estimateAlcoholFromBAC.
 */
enum class AlcoholInput { BAC, DRINKS }

/**
 * Picks the body-water factor in estimateAlcoholFromDrinks, 0.55 for F and 0.68 for M. The sex
 * selector maps the chip text "M" to M and any other text to F.
 */
enum class Sex { M, F }

/**
 * ALCOHOL shows the alcohol inputs and DRUGS shows the substance chips and quantity field. Only
 * the selected mode's fields feed the result.
 */
enum class Mode { ALCOHOL, DRUGS }

/**
 * Built only by safeUserOrNull, so every instance has a non-blank name and a positive age, weight
 * and height. Of these, the estimators here read sex and weightKg.
 */
data class User(val name: String, val sex: Sex, val age: Int, val weightKg: Float, val heightCm: Int)

/**
 * Names the single preferences file used by the locale helpers, the disclaimer logic, the receiver
 * and scheduleRetestAt. Renaming it leaves values saved under the old name behind.
 */
private const val PREFS = "fit2drive"

/**
 * Holds a language tag, or an empty string meaning the system languages.
 */
private const val KEY_APP_LOCALE = "app_locale"

/**
 * Set to true by scheduleRetestAt once an alarm is placed, and reset to false by
 * RetestReminderReceiver when the alarm fires.
 */
private const val KEY_PENDING = "retest_pending"

/**
 * Holds the epoch milliseconds of the last scheduled reminder and is written together with the
 * pending flag.
 */
private const val KEY_TRIGGER_AT = "retest_trigger_at"

/**
 * Shared by the receiver's channel creation and its notification builder. Both must use the same
 * value, or on Android 8+ the notification would be posted to a channel that does not exist.
 */
private const val NOTIF_CHANNEL_ID = "retest"

/**
 * Serves as the PendingIntent request code, so each new schedule replaces the previous alarm. It
 * is also the notification id, so a later reminder replaces the earlier notification.
 */
private const val REMINDER_REQUEST_CODE = 4441

/**
 * Request code sent with the notification permission request in onCreate.
 */
private const val REQ_NOTIF = 1001



/**
 * Display names for the substance chips and the drug result heading. They are fixed strings, not
 * string resources, so they do not change with the chosen app language.
 */
internal val substanceLabels: Map<Substance, String> = mapOf(

    Substance.THC to "THC (Cannabis)",

    Substance.AMPHETAMINE to "Amfetamine",

    Substance.COCAINE to "Cocaină",

    Substance.MDMA to "MDMA (Ecstasy)",

    Substance.BENZODIAZEPINES to "Benzodiazepine",

    Substance.OPIATES to "Opiacee"

)

/**
 * Falls back to the enum constant's name, so a Substance added without a label still shows text.
 */
internal fun labelOf(s: Substance) = substanceLabels[s] ?: s.name



// ---------- Locale helpers ----------

internal fun applySavedLocale(ctx: Context) {

    // Runs on every onCreate, so a language picked earlier is applied again on each launch.
    val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // A missing key reads as an empty string. An empty tag gives an empty locale list, which
    // AppCompat treats as following the system languages.
    val code = prefs.getString(KEY_APP_LOCALE, "") ?: ""

    AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(code))

}

/**
 * Saves the tag before applying it so that applySavedLocale picks the same language on later
 * launches. It then recreates the activity so string resources reload; after that recreation the
 * root's splash delay and disclaimer check run again.
 */
internal fun AppCompatActivity.setAppLocaleAndRestart(tag: String) {

    getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_APP_LOCALE, tag).apply()

    AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))

    recreate()

}



// ---------------- ACTIVITY

class MainActivity : AppCompatActivity() {

    /**
     * Builds the Compose tree first and only then asks for the notification permission, so the UI
     * is already set when the system permission dialog appears.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // After super.onCreate, so that AppCompat has this activity to hand the locale on with.
        applySavedLocale(this)

        setContent { DrugClearanceTheme { DrugClearanceApp() } }

        // From Android 13 the retest notification needs the user's permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

            // scheduleRetestAt does not check this permission. Without it, the notification the
            // receiver posts on Android 13+ is not displayed, although the alarm still fires.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIF)

        }

    }

}



/**
 * The alarm can fire while the app is not running, and a fresh receiver instance handles it. For
 * that reason it builds everything it needs from the given context alone.
 */
class RetestReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // From Android 8 a notification shows only on a channel that exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Calling this on every reminder does not duplicate a channel that already exists.
            nm.createNotificationChannel(NotificationChannel(NOTIF_CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH))

        }

        val notification = NotificationCompat.Builder(context, NOTIF_CHANNEL_ID)

            .setSmallIcon(android.R.drawable.ic_popup_reminder)

            .setContentTitle(context.getString(R.string.app_name))

            .setContentText(context.getString(R.string.time_for_next_test))

            .build()

        // The fixed id makes a second reminder replace an unread first one instead of stacking
        // with it.
        nm.notify(REMINDER_REQUEST_CODE, notification)

        // Clears the flag that scheduleRetestAt set, marking that no reminder is outstanding.
        // KEY_TRIGGER_AT keeps its last value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_PENDING, false).apply()

    }

}



// ---------------- THEME

@Composable

fun DrugClearanceTheme(content: @Composable () -> Unit) {

    // A fixed palette used only below Android 12, where dynamic color is not available.
    val crpBlue = Color(0xFF144E75)

    val crpBlueLight = Color(0xFF2C9AB7)

    val bgLight = Color(0xFFF7FAFC)

    val textDark = Color(0xFF1E1E1E)



    val light = lightColorScheme(

        primary = crpBlue,

        onPrimary = Color.White,

        secondary = crpBlueLight,

        onSecondary = Color.White,

        background = bgLight,

        onBackground = textDark,

        surface = Color.White,

        onSurface = Color(0xFF1F1F1F)

    )

    // Keeps primary and secondary from the light scheme and changes background, surface, their
    // text colors and onSecondary.
    val dark = darkColorScheme(

        primary = crpBlue,

        onPrimary = Color.White,

        secondary = crpBlueLight,

        onSecondary = Color.Black,

        background = Color(0xFF0F1419),

        onBackground = Color(0xFFEFF3F6),

        surface = Color(0xFF141A20),

        onSurface = Color(0xFFE6E9ED)

    )



    // Dynamic colors on Android 12+, fixed palette otherwise

    val colors = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

        // On Android 12+ the wallpaper-based scheme replaces both fixed palettes entirely, so
        // edits to light or dark have no effect there.
        if (isSystemInDarkTheme()) dynamicDarkColorScheme(LocalContext.current)

        else dynamicLightColorScheme(LocalContext.current)

    } else {

        if (isSystemInDarkTheme()) dark else light

    }



    // Each style starts from the Material 3 default and overrides only the size and, for titles,
    // the weight. Other text metrics stay at their defaults.
    val typography = Typography(

        titleLarge = Typography().titleLarge.copy(fontSize = 22.sp, fontWeight = FontWeight.SemiBold),

        titleMedium = Typography().titleMedium.copy(fontSize = 18.sp, fontWeight = FontWeight.SemiBold),

        bodyLarge = Typography().bodyLarge.copy(fontSize = 16.sp),

        bodyMedium = Typography().bodyMedium.copy(fontSize = 15.sp),

        bodySmall = Typography().bodySmall.copy(fontSize = 13.sp)

    )



    MaterialTheme(

        colorScheme = colors,

        shapes = Shapes(

            small = RoundedCornerShape(10.dp),

            medium = RoundedCornerShape(16.dp),

            large = RoundedCornerShape(22.dp)

        ),

        typography = typography,

        content = content

    )

}



// ---------------- CONTENT nav -----------

enum class Screen { SPLASH, HOME, RESULT }



/**
 * Root composable and navigation. A saveable Screen value picks one of three screens, and a
 * saveable string carries the last result from MainScreen to ResultScreen. Both are saved, so a
 * rotation or a language change returns to the same screen with the same text.
 */
@Composable

fun DrugClearanceApp() {

    val ctx = LocalContext.current



    // Starts at SPLASH only on a fresh start. Restored state keeps whatever screen was showing.
    var screen by rememberSaveable { mutableStateOf(Screen.SPLASH) }

    var lastResult by rememberSaveable { mutableStateOf("") }

    // Starts false so the dialog never appears over the splash; the launched effect then sets it
    // from preferences.
    var showDisclaimer by rememberSaveable { mutableStateOf(false) }

    // Keeps the home form's fields while the result screen is shown.
    val homeState = rememberSaveableStateHolder()



    // Splash -> Home + disclaimer first run

    LaunchedEffect(Unit) {

        // Sets the splash duration in milliseconds. The effect is keyed on Unit, so it runs once
        // each time this root enters composition, including after every activity recreation.
        delay(900)

        // On a recreation (rotation, language) the saved screen stays; only the splash moves on.
        if (screen == Screen.SPLASH) screen = Screen.HOME

        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        // Read again on each run, so a user who has not accepted sees the dialog on every launch
        // until they accept.
        showDisclaimer = !prefs.getBoolean("disclaimerAccepted", false)

    }



    when (screen) {

        Screen.SPLASH -> SplashScreen()

        // SaveableStateProvider keyed by HOME keeps MainScreen's rememberSaveable fields while
        // RESULT is shown. Without it, leaving this branch would drop them.
        Screen.HOME -> homeState.SaveableStateProvider(Screen.HOME) { MainScreen(onCalculated = { msg ->

            lastResult = msg

            screen = Screen.RESULT

        }) }

        // Back returns to HOME, where the provider restores the saved form.
        Screen.RESULT -> ResultScreen(lastResult, onBack = { screen = Screen.HOME })

    }



    // Shown only on HOME, never over the splash or the result. Dismissing sets the flag back to
    // true, so only the accept button, which also stores disclaimerAccepted, closes it.
    DisclaimerDialog(

        show = showDisclaimer && screen == Screen.HOME,

        onAccept = {

            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

            prefs.edit().putBoolean("disclaimerAccepted", true).apply()

            showDisclaimer = false

        },

        onDismiss = { showDisclaimer = true }

    )

}



/**
 * Shows a full-screen cropped splash image, or a plain title text when no image id is obtained.
 */
@Composable

fun SplashScreen() {

    Box(

        modifier = Modifier.fillMaxSize(),

        contentAlignment = Alignment.Center

    ) {

        val imgId = runCatching { R.drawable.splash_full }.getOrNull()

        if (imgId != null) {

            Image(

                painter = painterResource(imgId),

                contentDescription = null,

                modifier = Modifier.fillMaxSize(),

                contentScale = ContentScale.Crop

            )

        } else {

            // Fallback dacă nu există drawable

            Text("Fit2Drive", fontSize = 28.sp, fontWeight = FontWeight.Bold)

        }

    }

}



// ---------- UI KIT



// The label above one chip per option; the chip equal to selected is marked.

@OptIn(ExperimentalLayoutApi::class)

@Composable

internal fun LabeledSelector(label: String, options: List<String>, selected: String, onSelect: (String) -> Unit) {

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {

        Text(label, style = MaterialTheme.typography.bodyMedium)

        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {

            // Options are compared as strings, so a chip is marked only when selected equals its
            // text exactly. Two equal options would both be marked and report the same value.
            options.forEach { op -> SimpleChip(op, op == selected, { onSelect(op) }) }

        }

    }

}



// Its fields side by side with equal widths, or stacked when the screen is narrower than compactBreakpointDp.

@Composable

internal fun GapRow(

    a: @Composable () -> Unit,

    b: @Composable () -> Unit,

    c: (@Composable () -> Unit)? = null,

    compactBreakpointDp: Int = 360

) {

    // A null c is dropped, which leaves two fields.
    val fields = listOfNotNull(a, b, c)

    // For example, a 400dp-wide screen gives a row with the default 360, while the drinks row,
    // which passes 600, stacks its two fields.
    if (LocalConfiguration.current.screenWidthDp < compactBreakpointDp) {

        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { fields.forEach { it() } }

    } else {

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {

            // Each field gets weight 1, so three fields take a third of the width each, whatever
            // their content.
            fields.forEach { Box(Modifier.weight(1f)) { it() } }

        }

    }

}



// ---------- Modern Substance Chips

@Composable

internal fun SimpleChip(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {

    // The fixed 48dp height keeps chips in a FlowRow the same height whatever their label length.
    FilterChip(

        selected = selected,

        onClick = onClick,

        label = { Text(text, fontSize = 16.sp, fontWeight = FontWeight.Medium) },

        modifier = modifier.height(48.dp)

    )

}



/**
 * A filter chip tinted with the given color, used for the BAC preset values. copy replaces the
 * alpha outright, so any alpha already on color is ignored. When selected, the chip uses 60% alpha
 * of color. The label stays onSurface in both states.
 */
@Composable

internal fun ThresholdChip(text: String, selected: Boolean, color: Color, onClick: () -> Unit) {

    FilterChip(

        selected = selected,

        onClick = onClick,

        label = { Text(text, fontWeight = FontWeight.SemiBold) },

        modifier = Modifier.height(44.dp),

        colors = FilterChipDefaults.filterChipColors(

            containerColor = color.copy(alpha = if (selected) 0.45f else 0.22f),

            labelColor = MaterialTheme.colorScheme.onSurface,

            selectedContainerColor = color.copy(alpha = 0.60f),

            selectedLabelColor = MaterialTheme.colorScheme.onSurface

        )

    )

}



/**
 * A read-only text field that opens a menu of options. Picking an option reports it through onPick
 * and closes the menu, and the displayed value comes only from the caller. The expanded state is
 * saveable, so an open menu survives a rotation.
 */
@OptIn(ExperimentalMaterial3Api::class)

@Composable

internal fun DropdownField(

    label: String,

    value: String,

    options: List<String>,

    onPick: (String) -> Unit,

    modifier: Modifier = Modifier

) {

    var expanded by rememberSaveable { mutableStateOf(false) }

    ExposedDropdownMenuBox(

        expanded = expanded,

        onExpandedChange = { expanded = !expanded },

        modifier = modifier

    ) {

        // Typing is ignored; the shown value changes only when the caller updates value after
        // onPick.
        OutlinedTextField(

            value = value, onValueChange = {}, readOnly = true,

            label = { Text(label) },

            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },

            modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryEditable, enabled = true).fillMaxWidth()

        )

        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {

            options.forEach { op ->

                DropdownMenuItem(text = { Text(op) }, onClick = { onPick(op); expanded = false })

            }

        }

    }

}

/**
 * Draws nothing for a blank result, so MainScreen's initially empty result adds no divider or
 * title. The share button appears only when onShareAll is given; MainScreen passes none, so there
 * the row stays empty.
 */
@Composable
internal fun ResultBlock(result: String, onShareAll: (() -> Unit)? = null) {
    if (result.isBlank()) return
    HorizontalDivider()
    Text(
        stringResource(R.string.result_title),
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.primary
    )
    Text(
        result,
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurface
    )
    Spacer(Modifier.height(8.dp))
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        if (onShareAll != null) {
            Button(onClick = onShareAll) { Text("Share all") }
        }
    }
}



// ---------- Main Screen

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)

@Composable

private fun MainScreen(onCalculated: (String) -> Unit) {

    // Form for the profile and for the alcohol or drug inputs. All form values are
    // rememberSaveable strings and enums that are parsed only when the calculate button is
    // pressed. The menu and instructions flags use plain remember and reset on rotation.
    val scope = rememberCoroutineScope()

    val ctx = LocalContext.current

    val haptics = LocalHapticFeedback.current



    // User

    var name by rememberSaveable { mutableStateOf("") }

    var sex by rememberSaveable { mutableStateOf(Sex.M) }

    var ageStr by rememberSaveable { mutableStateOf("") }

    // Age and height keep digits only. Weight is free text parsed with toFloatOrNull, so a comma
    // as decimal separator makes it fail the profile check.
    var weightStr by rememberSaveable { mutableStateOf("") }

    var heightStr by rememberSaveable { mutableStateOf("") }



    // Mode & alcohol inputs

    var mode by rememberSaveable { mutableStateOf(Mode.ALCOHOL) }

    var alcInput by rememberSaveable { mutableStateOf(AlcoholInput.DRINKS) }

    // Drinks and hours start at "0", and their fields put "0" back when cleared, so parsing never
    // sees an empty string.
    var drinksStr by rememberSaveable { mutableStateOf("0") }

    var hoursWindowStr by rememberSaveable { mutableStateOf("0") }

    var bacStr by rememberSaveable { mutableStateOf("") }

    // Marks which BAC preset chip is active. Any typed edit of bacStr clears it, so a chip never
    // stays highlighted over a different value.
    var selectedThreshold by rememberSaveable { mutableStateOf<Float?>(null) }



    // Drugs

    var substance by rememberSaveable { mutableStateOf(Substance.THC) }

    // Commas become dots on every edit, so "1,5" reaches estimateDrugWindow as 1.5.
    var qtyStr by rememberSaveable { mutableStateOf("") }



    // Result

    var result by rememberSaveable { mutableStateOf("") }



    // UI

    var menuOpen by remember { mutableStateOf(false) }

    var showInstructions by remember { mutableStateOf(false) }



    Scaffold(

        topBar = {

            CenterAlignedTopAppBar(

                title = { Text("Fit2Drive", style = MaterialTheme.typography.titleLarge) },

                actions = {

                    IconButton(onClick = { menuOpen = true }) {

                        Icon(Icons.Default.Menu, contentDescription = "Menu")

                    }

                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {

                        // Order of entries: the instructions dialog, two external links, the
                        // disclaimer reset, then the language choices.
                        DropdownMenuItem({ Text(stringResource(R.string.instructions_title)) }, onClick = {

                            menuOpen = false; showInstructions = true

                        })

                        DropdownMenuItem({ Text(stringResource(R.string.contact_admin_title)) }, onClick = {

                            menuOpen = false; openUrl(ctx, "https://forms.example/contact")

                        })

                        DropdownMenuItem({ Text(stringResource(R.string.donate_title)) }, onClick = {

                            menuOpen = false; openUrl(ctx, "https://donate.example/fit2drive")

                        })

                        HorizontalDivider()

                        // Only clears the stored acceptance. DrugClearanceApp reads it again on
                        // the next launch or recreation, not right away.
                        DropdownMenuItem({ Text(stringResource(R.string.disclaimer_title)) }, onClick = {

                            menuOpen = false

                            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

                            prefs.edit().putBoolean("disclaimerAccepted", false).apply()

                        })

                        HorizontalDivider()

                        // "" follows the system's languages.
                        listOf(R.string.lang_system to "", R.string.lang_en to "en", R.string.lang_ro to "ro", R.string.lang_de to "de").forEach { (label, tag) ->

                            DropdownMenuItem({ Text(stringResource(label)) }, onClick = {

                                menuOpen = false; (ctx as AppCompatActivity).setAppLocaleAndRestart(tag)

                            })

                        }

                    }

                    InstructionsDialog(show = showInstructions, onDismiss = { showInstructions = false })

                },

                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(

                    containerColor = MaterialTheme.colorScheme.surface,

                    titleContentColor = MaterialTheme.colorScheme.onSurface

                )

            )

        }

    ) { inner ->

        Column(

            modifier = Modifier

                .fillMaxSize()

                .padding(inner)

                .verticalScroll(rememberScrollState())

                .padding(12.dp),

            verticalArrangement = Arrangement.spacedBy(16.dp),

            horizontalAlignment = Alignment.Start

        ) {

            Card(

                modifier = Modifier.fillMaxWidth(),

                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)

            ) {

                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {



                    // Row 0: Name (big)

                    OutlinedTextField(

                        value = name,

                        onValueChange = { name = it },

                        label = { Text(stringResource(R.string.name_hint)) },

                        placeholder = { Text("Enter name", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontStyle = FontStyle.Italic, color = MaterialTheme.colorScheme.onSurfaceVariant) },

                        textStyle = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),

                        modifier = Modifier.fillMaxWidth()

                    )

                    LabeledSelector(stringResource(R.string.label_sex), options = listOf("M","F"), selected = sex.name) {

                        sex = if (it == "M") Sex.M else Sex.F

                    }

                    // Row 1: Age | Weight | Height  → stacked on narrow widths

                    GapRow(

                        a = {

                            OutlinedTextField(

                                value = ageStr,

                                onValueChange = { ageStr = it.filter(Char::isDigit) },

                                label = { Text(stringResource(R.string.age_hint)) },

                                placeholder = { Text("from 18 to 99", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontStyle = FontStyle.Italic, color = MaterialTheme.colorScheme.onSurfaceVariant) },

                                textStyle = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),

                                modifier = Modifier.fillMaxWidth()

                            )

                        },

                        b = {

                            OutlinedTextField(

                                value = weightStr,

                                onValueChange = { weightStr = it },

                                label = { Text(stringResource(R.string.weight_hint)) },

                                placeholder = { Text("from 40 to 200", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontStyle = FontStyle.Italic, color = MaterialTheme.colorScheme.onSurfaceVariant) },

                                textStyle = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),

                                modifier = Modifier.fillMaxWidth()

                            )

                        },

                        c = {

                            OutlinedTextField(

                                value = heightStr,

                                onValueChange = { heightStr = it.filter(Char::isDigit) },

                                label = { Text(stringResource(R.string.height_hint)) },

                                placeholder = { Text("from 140 to 210", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontStyle = FontStyle.Italic, color = MaterialTheme.colorScheme.onSurfaceVariant) },

                                textStyle = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),

                                modifier = Modifier.fillMaxWidth()

                            )

                        }

                    )



                    // Mode chips

                    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {

                        // Switching mode keeps the other mode's inputs in state, so switching back
                        // shows them again.
                        SimpleChip(stringResource(R.string.mode_alcohol), mode == Mode.ALCOHOL, { mode = Mode.ALCOHOL })

                        SimpleChip(stringResource(R.string.mode_drugs), mode == Mode.DRUGS, { mode = Mode.DRUGS })

                    }



                    if (mode == Mode.ALCOHOL) {

                        // Alcohol input mode selector chips

                        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {

                            SimpleChip(stringResource(R.string.alcohol_input_drinks), alcInput == AlcoholInput.DRINKS, { alcInput = AlcoholInput.DRINKS })

                            SimpleChip(stringResource(R.string.alcohol_input_bac), alcInput == AlcoholInput.BAC, { alcInput = AlcoholInput.BAC })

                        }



                        if (alcInput == AlcoholInput.DRINKS) {

                            // Passing 600 stacks these two fields on any screen narrower than
                            // 600dp, while the profile row above uses the default 360.
                            GapRow(

                                a = {

                                    OutlinedTextField(

                                        value = drinksStr,

                                        onValueChange = { drinksStr = it.filter(Char::isDigit).ifEmpty { "0" } },

                                        label = { Text(stringResource(R.string.drinks_hint)) },

                                        singleLine = true,

                                        modifier = Modifier.fillMaxWidth()

                                    )

                                },

                                b = {

                                    OutlinedTextField(

                                        value = hoursWindowStr,

                                        onValueChange = { hoursWindowStr = it.filter(Char::isDigit).ifEmpty { "0" } },

                                        label = { Text(stringResource(R.string.hours_window_hint)) },

                                        singleLine = true,

                                        modifier = Modifier.fillMaxWidth()

                                    )

                                },

                                compactBreakpointDp = 600

                            )

                        } else {

                            // Manual BAC with quick threshold chips

                            OutlinedTextField(

                                value = bacStr,

                                onValueChange = {

                                    bacStr = it.replace(',', '.')

                                    selectedThreshold = null

                                },

                                label = { Text(stringResource(R.string.bac_hint)) },

                                singleLine = true,

                                modifier = Modifier.fillMaxWidth()

                            )

                            // Each preset writes its exact text into bacStr and marks itself. The
                            // equality check against the Float literals holds because the stored
                            // value is assigned from the same literals.
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {

                                ThresholdChip("0.2‰", selectedThreshold == 0.2f, MaterialTheme.colorScheme.tertiaryContainer) {

                                    selectedThreshold = 0.2f; bacStr = "0.2"

                                }

                                ThresholdChip("0.4‰", selectedThreshold == 0.4f, MaterialTheme.colorScheme.primaryContainer) {

                                    selectedThreshold = 0.4f; bacStr = "0.4"

                                }

                                ThresholdChip("0.8‰", selectedThreshold == 0.8f, MaterialTheme.colorScheme.error.copy(alpha = 0.35f)) {

                                    selectedThreshold = 0.8f; bacStr = "0.8"

                                }

                                ThresholdChip("3.0‰", selectedThreshold == 3.0f, MaterialTheme.colorScheme.error.copy(alpha = 0.8f)) {

                                    selectedThreshold = 3.0f; bacStr = "3.0"

                                }

                            }

                        }



                    } else {

                        // Modern substance chips

                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {

                            // Chips follow the enum's declaration order.
                            Substance.values().forEach { s ->

                                SimpleChip(labelOf(s), substance == s, { substance = s })

                            }

                        }

                        OutlinedTextField(

                            value = qtyStr,

                            onValueChange = { qtyStr = it.replace(',', '.') },

                            label = { Text(stringResource(R.string.quantity_hint)) },

                            singleLine = true,

                            modifier = Modifier.fillMaxWidth()

                        )

                    }



                    // The only place a calculation runs. It checks the profile, picks an estimator
                    // by mode and input kind, stores the text locally, offers a reminder derived
                    // from that text, then navigates to the result.
                    ElevatedButton(

                        modifier = Modifier.fillMaxWidth(),

                        onClick = {

                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)



                            val user = safeUserOrNull(

                                name = name.trim(),

                                sex = sex,

                                age = ageStr.toIntOrNull(),

                                weightKg = weightStr.toFloatOrNull(),

                                heightCm = heightStr.toIntOrNull()

                            ) ?: run {

                                result = ctx.getString(R.string.error_fill_profile)

                                // Returning before onCalculated keeps the user on HOME. Only the
                                // local result, which ResultBlock shows below the form, receives
                                // the error text.
                                return@ElevatedButton

                            }



                            val msg = if (mode == Mode.ALCOHOL) {

                                when (alcInput) {

                                    AlcoholInput.DRINKS -> {

                                        val drinks = drinksStr.toIntOrNull() ?: 0

                                        // The hours field holds digits only, so this is always a
                                        // whole number of hours; for example "2" becomes 2.0.
                                        val hours = hoursWindowStr.toFloatOrNull() ?: 0f

                                        estimateAlcoholFromDrinks(user.sex, user.weightKg, drinks, hours)

                                    }

                                    AlcoholInput.BAC -> {

                                        // A negative value gets this message, and so does empty or
                                        // unparsable text, which gives null. The message contains
                                        // no time span, so no reminder follows it.
                                        val b = bacStr.toFloatOrNull()

                                        if (b == null || b < 0f) "Invalid BAC value."

                                        else estimateAlcoholFromBAC(b)

                                    }

                                }

                            } else {

                                // An empty or unparsable quantity counts as 0, which
                                // estimateDrugWindow treats as the base window with no amount
                                // line.
                                val amt = qtyStr.toFloatOrNull() ?: 0f

                                estimateDrugWindow(substance, amt)

                            }

                            result = msg

                            maybeAskToScheduleRetest(ctx, msg)

                            onCalculated(msg) // duce la ResultScreen

                        }

                    ) { Text(stringResource(R.string.btn_calculate)) }



                }

            }

            // result still holds the last message after returning from RESULT, so that message
            // also appears here below the form.
            ResultBlock(result)

        }

    }

}



// ---------- Result Screen (fullscreen-ish)

@Composable

private fun ResultScreen(result: String, onBack: () -> Unit) {

    // Full-screen view of the result text, with a share button and a back button.
    val ctx = LocalContext.current

    val snackbarHostState = remember { SnackbarHostState() }



    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { inner ->

        Column(

            modifier = Modifier

                .fillMaxSize()

                .padding(inner)

                .padding(16.dp),

            verticalArrangement = Arrangement.spacedBy(12.dp),

            horizontalAlignment = Alignment.CenterHorizontally

        ) {

            Text(stringResource(R.string.result_title), style = MaterialTheme.typography.titleLarge)

            Text(result, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface)



            Spacer(Modifier.height(12.dp))

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {

                // Shares the text as plain text through the system chooser, with the given
                // subject.
                Button(onClick = { shareText(ctx, "Fit2Drive", result) }) { Text("Share") }

            }



            Spacer(Modifier.height(20.dp))

            Button(onClick = onBack) { Text("Back") }

        }

    }

}

// ---------- Dialogs

@Composable

internal fun InstructionsDialog(show: Boolean, onDismiss: () -> Unit) {

    // The early return means the dialog is composed only while show is true. Both dismissing it
    // and pressing OK call onDismiss.
    if (!show) return

    AlertDialog(

        onDismissRequest = onDismiss,

        confirmButton = { TextButton(onDismiss) { Text("OK") } },

        title = { Text(stringResource(R.string.instructions_title)) },

        text = { Text(stringResource(R.string.instructions_text)) }

    )

}



/**
 * Only the confirm button calls onAccept. Tapping outside or pressing back calls onDismiss.
 */
@Composable

private fun DisclaimerDialog(show: Boolean, onAccept: () -> Unit, onDismiss: () -> Unit) {

    if (!show) return

    AlertDialog(

        onDismissRequest = onDismiss,

        confirmButton = { TextButton(onAccept) { Text("I understand") } },

        title = { Text(stringResource(R.string.disclaimer_title)) },

        text = {

            Text(

                text = stringResource(R.string.disclaimer_text),

                style = TextStyle(fontSize = 14.sp)

            )

        }

    )

}



// ---------- BAC/ Drug estimators (windows)

internal fun estimateAlcoholFromDrinks(sex: Sex, weightKg: Float, drinks: Int, hours: Float): String {

    // r is the body-water fraction: 0.55 for F and 0.68 otherwise. Weight is always positive here
    // because safeUserOrNull has already checked it.
    val r = if (sex == Sex.F) 0.55f else 0.68f

    // Each drink counts as 14 g of pure alcohol.
    val alcoholGrams = drinks * 14f

    // Grams per kilogram of body water give per mille. For example, a male of 80 kg with 4 drinks
    // gives 56 / (80 × 0.68 = 54.4) ≈ 1.03‰.
    val peakBac = alcoholGrams / (weightKg * r) // ‰

    // Subtracts 0.15‰ for each elapsed hour and clamps at 0. After 2 hours, the example above
    // gives 1.03 − 0.30 ≈ 0.73‰.
    val bacNow = max(0f, peakBac - hours * 0.15f)



    // Continuing the example, 0.73 / 0.15 ≈ 4.86 h, which formatHours prints as 4h 51m. Since 0.73
    // is already below 0.8, hrsTo08 is 0 and prints "—".
    val hrsTo000 = bacNow / 0.15f

    val hrsTo08 = timeToThreshold(bacNow, 0.8f)



    // The "Time to" lines use formatHours' "Xh Ym" form, which extractEarliestMinutes searches
    // for. The 0.8 line comes first, so it sets the reminder unless it prints "—".
    return buildString {

        append("Alcohol – estimated from drinks").appendLine()

        append("• Estimated BAC now: ${"%.2f".format(Locale.US, bacNow)} ‰").appendLine()

        append("• Time to 0.8‰: ${formatHours(hrsTo08)}").appendLine()

        append("• Time to 0.00‰: ${formatHours(hrsTo000)}").appendLine()

        append("(r=$r, elimination ~0.15‰/h)").appendLine()

    }

}



/**
 * Uses the same timing as the drinks path, but starts from a typed per-mille value. For example,
 * 1.0‰ gives about 1h 20m to 0.8‰ and 6h 40m to zero; minutes are truncated, so float rounding can
 * show one minute less.
 */
internal fun estimateAlcoholFromBAC(bacPermille: Float): String {

    val hrsTo000 = bacPermille / 0.15f

    val hrsTo08 = timeToThreshold(bacPermille, 0.8f)



    // The bands are half-open: 0.4 falls in "0.4–0.8‰", 0.8 falls in "0.8–3.0‰", and 3.0 or more
    // falls in the last band.
    val status = when {

        bacPermille < 0.2f -> "below 0.2‰"

        bacPermille < 0.4f -> "0.2–0.4‰"

        bacPermille < 0.8f -> "0.4–0.8‰"

        bacPermille < 3.0f -> "0.8–3.0‰"

        else -> "≥ 3.0‰"

    }



    return buildString {

        append("Alcohol – estimated from BAC").appendLine()

        append("• Input BAC: ${"%.2f".format(Locale.US, bacPermille)} ‰ ($status)").appendLine()

        append("• Time to 0.8‰: ${formatHours(hrsTo08)}").appendLine()

        append("• Time to 0.00‰: ${formatHours(hrsTo000)}").appendLine()

        append("(elimination ~0.15‰/h)").appendLine()

    }

}



// Hours until the BAC drops to the target at ~0.15‰/h, or 0 if already at or below it

private fun timeToThreshold(now: Float, target: Float): Float {

    // For example, now 1.1 with target 0.8 gives 0.3 / 0.15 ≈ 2 h, and now 0.8 gives 0.
    return if (now > target) (now - target) / 0.15f else 0f

}



/**
 * Returns a fixed hour range for each substance, widened by a factor that depends on the amount.
 * For example, THC with 1.5 uses 1.25, so 6 × 1.25 = 7.5 becomes 7 and 24 × 1.25 = 30, printed as
 * "7 – 30 hours". The reminder then uses 7 × 60 = 420 minutes.
 */
internal fun estimateDrugWindow(substance: Substance, amount: Float): String {

    // Heuristic windows for quick guidance (educational)

    val (minH, maxH) = when (substance) {

        Substance.THC -> 6 to 24

        Substance.AMPHETAMINE -> 12 to 36

        Substance.COCAINE -> 12 to 36

        Substance.MDMA -> 12 to 48

        Substance.BENZODIAZEPINES -> 24 to 72

        Substance.OPIATES -> 12 to 48

    }

    val scale = when {

        amount <= 0f -> 1.0f

        amount < 1f -> 1.1f

        amount < 2f -> 1.25f

        else -> 1.5f

    }

    // toInt truncates, so fractional hours are dropped; for example 12 × 1.1 = 13.2 becomes 13.
    val minAdj = (minH * scale).toInt()

    val maxAdj = (maxH * scale).toInt()

    return buildString {

        append("Drugs – saliva test window (${labelOf(substance)})").appendLine()

        // Formats with the default locale, unlike the alcohol paths' Locale.US, so the decimal
        // separator may be a comma. The amount line is left out for 0.
        if (amount > 0f) append("• Amount: ${"%.2f".format(amount)} doses").appendLine()

        // rxRangeHours matches the en dash and the word "hours" here. Changing either one stops
        // reminders for drug results.
        append("• Estimated detection window: $minAdj – $maxAdj hours").appendLine()

        append("• Frequent use or high doses can extend it.").appendLine()

    }

}



// ---------- Utils

internal fun safeUserOrNull(name: String, sex: Sex, age: Int?, weightKg: Float?, heightCm: Int?): User? {

    // Only presence and positivity are checked, so values outside the placeholder ranges, such as
    // age 5, still pass.
    if (name.isBlank() || age == null || age <= 0) return null

    if (weightKg == null || weightKg <= 0f) return null

    if (heightCm == null || heightCm <= 0) return null

    return User(name, sex, age, weightKg, heightCm)

}



/**
 * Starts ACTION_VIEW for the URL. startActivity throws ActivityNotFoundException when no app can
 * handle it.
 */
internal fun openUrl(context: Context, url: String) {

    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

}



internal fun shareText(context: Context, subject: String, text: String) {

    val i = Intent(Intent.ACTION_SEND).apply {

        type = "text/plain"

        putExtra(Intent.EXTRA_SUBJECT, subject)

        putExtra(Intent.EXTRA_TEXT, text)

    }

    // Wraps the send intent in a chooser, so the user picks the target app each time.
    context.startActivity(Intent.createChooser(i, "Share…"))

}



// --- Retest reminder helpers ---

private fun formatHours(h: Float): String {

    // Zero or negative hours print "—", which extractEarliestMinutes does not match, so such lines
    // never set a reminder.
    if (h <= 0f) return "—"

    // Truncates to whole minutes. For example, 1.5 h becomes 90 min and "1h 30m", and 4.86 h
    // becomes 291 min and "4h 51m".
    val totalMin = (h * 60).toInt()

    val hh = totalMin / 60

    val mm = totalMin % 60

    return "${hh}h ${mm}m"

}



/**
 * Does nothing when no time span can be parsed. Otherwise it shows the wait in a toast and
 * schedules the alarm that many minutes from now; for example, 291 minutes shows "4h 51m" and
 * triggers at now + 17,460,000 ms.
 */
internal fun maybeAskToScheduleRetest(context: Context, result: String) {

    val mins = extractEarliestMinutes(result) ?: return

    Toast.makeText(context, context.getString(R.string.retest_time_msg, formatHours(mins / 60f)), Toast.LENGTH_LONG).show()

    scheduleRetestAt(context, System.currentTimeMillis() + 60_000L * mins)

}



// Parsează din rezultat: "Time to 0.8‰: Xh Ym", "Time to 0.00‰: ...", sau "6 – 24 hours"

private fun extractEarliestMinutes(result: String): Long? {

    // Matches formatHours output such as "4h 51m"; find returns only the first occurrence.
    val rxHM = """(\d+)h\s+(\d+)m""".toRegex()

    // Matches the drug estimator's range, such as "7 – 30 hours", and takes its lower bound.
    val rxRangeHours = """(\d+)\s*–\s*(\d+)\s*hours""".toRegex(RegexOption.IGNORE_CASE)



    // Only the first "Xh Ym" in the text is tried. If it parses to 0 minutes, the range pattern is
    // tried next rather than a later h/m pair.
    rxHM.find(result)?.let {

        val (h, m) = it.destructured

        val mins = h.toLong() * 60 + m.toLong()

        if (mins > 0) return mins

    }

    // If the text has neither form, or both give 0, the method returns null and no reminder is
    // set.
    rxRangeHours.find(result)?.let {

        val from = it.groupValues[1].toLongOrNull()

        if (from != null && from > 0) return from * 60

    }

    return null

}



/**
 * Places one exact wake-up alarm that broadcasts to RetestReminderReceiver at triggerAtMillis, an
 * epoch time in milliseconds. On Android 12+ without the exact-alarm permission, it opens the
 * settings screen instead and returns without scheduling.
 */
internal fun scheduleRetestAt(context: Context, triggerAtMillis: Long) {

    val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager



    val intent = Intent(context, RetestReminderReceiver::class.java)

    // FLAG_IMMUTABLE is required for PendingIntents on Android 12+. UPDATE_CURRENT, with the same
    // request code and intent, reuses one PendingIntent, so only one reminder exists at a time.
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    val pi = PendingIntent.getBroadcast(context, REMINDER_REQUEST_CODE, intent, flags)



    // Below Android 12 exact alarms need no permission, so canExact is true there.
    val canExact = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.canScheduleExactAlarms() else true

    // The version check keeps the Android 12-only settings action behind an API-level guard.
    if (!canExact && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

        val open = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {

            data = Uri.parse("package:${context.packageName}")

            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        }

        // NEW_TASK lets this start from a context that is not an activity. Any failure to open the
        // settings is swallowed, and the toast below still says what to enable.
        try { context.startActivity(open) } catch (_: Exception) {}

        Toast.makeText(context, context.getString(R.string.enable_exact_alarms_to_activate_reminders), Toast.LENGTH_LONG).show()

        return

    }



    // Cancels any earlier alarm held by the same PendingIntent before setting the new one.
    am.cancel(pi)

    try {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            // RTC_WAKEUP wakes the device at the wall-clock time, and AllowWhileIdle lets the
            // alarm fire during Doze.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi)

        } else {

            // setExact is used below Android 12.
            @Suppress("DEPRECATION")

            am.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi)

        }

        // Preferences are written only after the alarm call returns, so the pending flag is never
        // set for an alarm that failed with SecurityException.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()

            .putLong(KEY_TRIGGER_AT, triggerAtMillis)

            .putBoolean(KEY_PENDING, true)

            .apply()

    } catch (_: SecurityException) {

        // Shows the same exact-alarm hint when the system refuses the alarm, instead of letting
        // the exception escape.
        Toast.makeText(context, context.getString(R.string.enable_exact_alarms_to_activate_reminders), Toast.LENGTH_LONG).show()

    }

}
