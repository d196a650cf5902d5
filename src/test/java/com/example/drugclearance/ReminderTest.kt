/*
 * Checks that a result carrying a time schedules an exact retest alarm and that firing the alarm
 * posts a notification. A THC result without doses has a lower bound of 6 hours, and that becomes
 * the alarm delay. A pending-retest flag in shared preferences is set when the alarm is scheduled
 * and cleared once the receiver runs.
 */
package com.example.drugclearance

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Job 11: a result with a time sets a retest alarm, which posts a notification when it fires. */
@RunWith(RobolectricTestRunner::class)
class ReminderTest {

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * These are getters rather than stored values because the activity exists only after the rule
     * has launched it.
     */
    private val app get() = rule.activity.application
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val prefs get() = app.getSharedPreferences("fit2drive", Context.MODE_PRIVATE)

    /** A THC result without doses: "6 – 24 hours", so a retest in 6 h. */
    private fun computeDrugWindow() {
        rule.startHome()
        rule.fillProfile()
        rule.tap("Drugs")
        rule.calculate()
    }

    @Test fun aResultWithATimeSetsAnAlarmThatPostsTheNotification() {
        // The activity asks for a permission at launch, before any calculation has run.
        assertEquals(1001, shadowOf(rule.activity).lastRequestedPermission.requestCode)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val before = System.currentTimeMillis()
        computeDrugWindow()

        assertEquals("Test again in 6h 0m.", ShadowToast.getTextOfLatestToast())
        val alarm = alarms.nextScheduledAlarm!!
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        // The trigger time minus 6 hours must fall between the clock readings taken before and
        // after the calculation, which brackets when the alarm was set without a fixed clock.
        assertTrue(alarm.triggerAtMs - 6 * 3_600_000L in before..System.currentTimeMillis())
        assertEquals(RetestReminderReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        assertTrue(prefs.getBoolean("retest_pending", false))

        // Sending the PendingIntent delivers the broadcast, and idling the main looper lets the
        // receiver run before the notifications are read.
        alarm.operation!!.send()
        ShadowLooper.idleMainLooper()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("retest", posted.channelId)
        assertEquals("Time for your next test.", shadowOf(posted).contentText)
        assertFalse(prefs.getBoolean("retest_pending", true))
    }

    @Test fun withoutExactAlarmsTheSettingsScreenOpensAndNoAlarmIsSet() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        computeDrugWindow()

        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).nextStartedActivity.action)
        assertEquals("Allow exact alarms to turn on retest reminders.", ShadowToast.getTextOfLatestToast())
        // When exact alarms are refused, no alarm of any kind is scheduled.
        assertNull(alarms.nextScheduledAlarm)
    }
}
