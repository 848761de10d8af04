/*
 * Builds a theme for the login screens as a map from each branded color to an ARGB color int, then
 * answers color lookups from that map. One constructor layers a phonebook entry's colors over the
 * application's default theme, and another copies every color of a given theme, or of the default
 * theme when none is given. Lookups fall back to the default theme and then to white. The map is
 * serialized under "ThemeColors", and the no-argument constructor is marked to be kept.
 */
package com.brivitra.patientengagement.authentication.login.models

import android.content.Context
import android.graphics.Color
import androidx.annotation.Keep
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.IPETheme.BrandedColor
import com.brivitra.patientengagement.core.utilities.color.ColorUtil
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.HashMap

class LoginTheme : IPETheme, Serializable {
    @SerializedName("ThemeColors")
    private var colorMap: HashMap<BrandedColor, Int> = HashMap()

    @Keep
    constructor() : super()

    override fun getBackgroundImageUrl(): String? {
        return null
    }

    constructor(context: Context, phonebookEntry: IPEPhonebookEntry) {
        // Starts from every default-theme color so that colors the phonebook entry does not set
        // still have values; if no default theme is available, the map starts empty.
        colorMap = createColorMap(context, getDefaultTheme())
        val accentColor = phonebookEntry.getPrimaryColor(context)
        // The header background uses the accent color at reduced opacity rather than the raw
        // accent color.
        colorMap[IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR] = getFadedColor(accentColor)
        // Use the accent color as tint only when white is its contrasting color
        if (ColorUtil.getContrastingColor(context, accentColor) == Color.WHITE) {
            colorMap[IPETheme.BrandedColor.TINT_COLOR] = accentColor
        }

        colorMap[IPETheme.BrandedColor.BAR_TINT_COLOR] = phonebookEntry.getBarTintColor(context)
        colorMap[IPETheme.BrandedColor.BAR_BUTTON_COLOR] = phonebookEntry.getBarButtonColor(context)
        colorMap[IPETheme.BrandedColor.BAR_TEXT_COLOR] = phonebookEntry.getBarTextColor(context)
        colorMap[IPETheme.BrandedColor.STATUS_BAR_TINT_COLOR] = phonebookEntry.getStatusBarTintColor(context)
        colorMap[IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR] = phonebookEntry.getNeutralButtonColor(context)
        colorMap[IPETheme.BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR] = phonebookEntry.getNeutralButtonTextColor(context)
    }

    constructor(context: Context, theme: IPETheme?) {
        // A null theme falls back to the default theme; if that is also null, the map stays empty
        // and each lookup goes through the fallback in getBrandedColor.
        colorMap = createColorMap(context, theme ?: getDefaultTheme())
    }

    private fun createColorMap(context: Context, theme: IPETheme?): HashMap<BrandedColor, Int> {
        val colorMap = HashMap<BrandedColor, Int>()
        if (theme == null) {
            return colorMap
        }
        // Copies one entry for each BrandedColor value, so a map built from a non-null theme has
        // every key.
        for (color in BrandedColor.values()) {
            colorMap[color] = theme.getBrandedColor(context, color)
        }

        return colorMap
    }

    private fun getDefaultTheme(): IPETheme? {
        val applicationComponentAPI = ComponentAPIProvider.getComponentAPI(
            ComponentAPIKey.Application,
            IApplicationComponentAPI::class.java
        )
        return applicationComponentAPI?.let {
            applicationComponentAPI.theme
        }
    }

    /**
     * Keeps the RGB channels and replaces alpha with 68 of 255, about 27% opacity; for example,
     * opaque 0xFF336699 becomes 0x44336699.
     */
    private fun getFadedColor(color: Int): Int {
        return Color.argb(
            68,
            Color.red(color),
            Color.green(color),
            Color.blue(color)
        )
    }

    override fun getBrandedColor(context: Context?, color: BrandedColor): Int {
        // Lookup order is the stored color, then the default theme's color, then white when
        // neither has a value.
        return colorMap[color] ?: getDefaultTheme()?.getBrandedColor(context, color) ?: Color.WHITE
    }

    override fun shouldTurnOffToDoTheme(context: Context?): Boolean {
        return false
    }
}
