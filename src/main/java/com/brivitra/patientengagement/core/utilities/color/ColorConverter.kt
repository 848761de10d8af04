/*
 * Fills a fresh three-element array with ColorUtils.colorToHSL, so pure red 0xFFFF0000 gives hue
 * 0, saturation 1, lightness 0.5.
 */
package com.brivitra.patientengagement.core.utilities.color

import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils

/**
 * Converts ARGB colours to HSL, the form in which shades of a colour are worked out.
 */
object ColorConverter {

    /** [color] as HSL: hue in degrees 0..360, saturation and lightness 0..1. Alpha is dropped. */
    @JvmStatic
    fun convertColor(@ColorInt color: Int): FloatArray {
        val hsl = FloatArray(3)
        ColorUtils.colorToHSL(color, hsl)
        return hsl
    }
}
