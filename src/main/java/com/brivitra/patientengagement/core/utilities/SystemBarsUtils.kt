package com.brivitra.patientengagement.core.utilities

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.ui.Modifier
import androidx.core.view.WindowInsetsCompat

/** Padding of Compose content by the window's system bars. */
object SystemBarsUtils {

    /**
     * Pads [modifier] by the system-bar insets of [insets] on the chosen sides only, so content
     * stays clear of the status and navigation bars there. Start and end follow the layout direction.
     */
    fun applyInsetsPadding(
        modifier: Modifier,
        insets: WindowInsetsCompat,
        start: Boolean,
        top: Boolean,
        end: Boolean,
        bottom: Boolean,
    ): Modifier {
        val sides = listOfNotNull(
            WindowInsetsSides.Start.takeIf { start },
            WindowInsetsSides.Top.takeIf { top },
            WindowInsetsSides.End.takeIf { end },
            WindowInsetsSides.Bottom.takeIf { bottom },
        ).reduceOrNull { all, side -> all + side } ?: return modifier
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        return modifier.windowInsetsPadding(WindowInsets(bars.left, bars.top, bars.right, bars.bottom).only(sides))
    }
}
