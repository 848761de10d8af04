package com.brivitra.patientengagement.core.session

import android.content.Context
import com.brivitra.patientengagement.core.session.IPETheme.BrandedColor

/**
 * Holds the theme of the organization the user is in; the app's own colours until one is set.
 */
object PEThemeProvider {

    /** The app's colours, used before an organization's theme is set. */
    private val defaultTheme = object : IPETheme {
        override fun getBrandedColor(context: Context?, color: BrandedColor): Int = when (color) {
            BrandedColor.NEGATIVE_BUTTON_COLOR -> 0xFFB3261E.toInt()
            else -> 0xFF1565C0.toInt()
        }
    }

    @JvmStatic
    var theme: IPETheme = defaultTheme

    @JvmStatic
    fun get(): IPETheme = theme
}
