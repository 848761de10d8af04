package com.brivitra.patientengagement.core.session

import epic.mychart.android.library.general.PrivacyPolicyLinks

/**
 * Holds the theme of the organization the user is in; the app's default theme until one is set.
 */
object PEThemeProvider {

    @JvmStatic
    var theme: IPETheme = PrivacyPolicyLinks.getDefaultTheme()

    @JvmStatic
    fun get(): IPETheme = theme
}
