/*
 * Shadows LocaleManager so that setting app locales also switches Robolectric's resource
 * qualifiers, as a configuration change would. The new qualifier is the first locale's language,
 * or English when the list is empty.
 */
package com.example.drugclearance

import android.app.LocaleManager
import android.os.Handler
import android.os.LocaleList
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocaleManager

/**
 * Stand-in for the part of Android 13+ that Robolectric, the app's host here, lacks: when an app
 * sets other locales, the system keeps them and then changes the app's configuration, which
 * restarts its activities.
 */
@Implements(LocaleManager::class)
class SystemAppLocales : ShadowLocaleManager() {

    @Implementation
    override fun setApplicationLocales(packageName: String, locales: LocaleList, fromDelegate: Boolean) {
        // Setting the same list again returns early, so no second configuration change is posted.
        if (locales == getApplicationLocales(packageName)) return
        super.setApplicationLocales(packageName, locales, fromDelegate)
        val qualifiers = "+" + (if (locales.isEmpty) "en" else locales[0].language)
        // Posting defers the change until the main looper is idled, after the call that set the
        // locales has returned.
        Handler(Looper.getMainLooper()).post { RuntimeEnvironment.setQualifiers(qualifiers) }
    }
}
