/*
 * Keeps one mutable app-wide theme, starting from the default; get() and the property return the
 * same current value to Java and Kotlin callers.
 */
package com.brivitra.patientengagement.core.session

import epic.mychart.android.library.general.PrivacyPolicyLinks

/**
 * Holds the theme of the organization the user is in (set at login); the app's default theme
 * before and after (logout sets it back).
 */
object PEThemeProvider {

    @JvmStatic
    var theme: IPETheme = PrivacyPolicyLinks.getDefaultTheme()

    @JvmStatic
    fun get(): IPETheme = theme
}
