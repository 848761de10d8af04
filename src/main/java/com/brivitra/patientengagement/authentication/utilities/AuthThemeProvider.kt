/*
 * Forwards to PEThemeProvider on every call and keeps no theme of its own.
 */
package com.brivitra.patientengagement.authentication.utilities

import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider

/**
 * The theme the authentication screens and objects use: the theme of the organization the user is
 * in, as held by [PEThemeProvider].
 */
object AuthThemeProvider {

    @JvmStatic
    fun getCurrentTheme(): IPETheme = PEThemeProvider.get()
}
