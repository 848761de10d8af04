/*
 * Picks black or white for a background by comparing its relative luminance with a fixed
 * threshold.
 */
package com.brivitra.patientengagement.core.utilities.color

import android.content.Context
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.compat.getColorCompat

object ColorUtil {

    /**
     * Relative luminance at which black and white text have the same contrast ratio
     * ((1.05 * 0.05) ^ 0.5 - 0.05). Lighter backgrounds take black text, darker ones white.
     */
    private const val EQUAL_CONTRAST_LUMINANCE = 0.179

    /** The app's white or black, whichever has more contrast with [background]. */
    @JvmStatic
    @ColorInt
    fun getContrastingColor(context: Context, @ColorInt background: Int): Int {
        // Mid grey 0xFF808080 has luminance about 0.216, above 0.179, so it gets black; pure blue
        // has about 0.072 and gets white.
        val useBlack = ColorUtils.calculateLuminance(background) > EQUAL_CONTRAST_LUMINANCE
        return context.resources.getColorCompat(if (useBlack) R.color.wp_Black else R.color.wp_White)
    }
}
