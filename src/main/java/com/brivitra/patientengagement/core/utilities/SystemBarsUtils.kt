/*
 * Both entry points turn the four side flags into one WindowInsetsSides through sides, and return
 * the modifier untouched when that gives null. applyInsetsPadding works from a WindowInsetsCompat
 * the caller already holds, while applySystemBars reads the live insets inside composition.
 */
package com.brivitra.patientengagement.core.utilities

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.core.view.WindowInsetsCompat

/**
 * Padding of Compose content by the window's system bars (status and navigation bars), on the
 * chosen sides only; start and end follow the layout direction. With no side chosen nothing changes.
 */
object SystemBarsUtils {

    /** Pads [modifier] by the system-bar insets of [insets]. */
    fun applyInsetsPadding(
        modifier: Modifier,
        insets: WindowInsetsCompat,
        start: Boolean,
        top: Boolean,
        end: Boolean,
        bottom: Boolean,
    ): Modifier {
        val sides = sides(start, top, end, bottom) ?: return modifier
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        // The pixel values of the system-bar insets become a Compose WindowInsets, and only keeps
        // the chosen sides; windowInsetsPadding also consumes those insets, so descendants padding
        // for the same insets do not pad again.
        return modifier.windowInsetsPadding(WindowInsets(bars.left, bars.top, bars.right, bars.bottom).only(sides))
    }

    /** Pads by the current window's system bars. */
    @Composable
    fun Modifier.applySystemBars(start: Boolean = true, top: Boolean = true, end: Boolean = true, bottom: Boolean = true): Modifier {
        val sides = sides(start, top, end, bottom) ?: return this
        return this.windowInsetsPadding(WindowInsets.systemBars.only(sides))
    }

    private fun sides(start: Boolean, top: Boolean, end: Boolean, bottom: Boolean): WindowInsetsSides? =
        listOfNotNull(
            WindowInsetsSides.Start.takeIf { start },
            WindowInsetsSides.Top.takeIf { top },
            WindowInsetsSides.End.takeIf { end },
            WindowInsetsSides.Bottom.takeIf { bottom },
        ).reduceOrNull { all, side -> all + side }
}
