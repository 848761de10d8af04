package com.brivitra.patientengagement.core.utilities

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Padding for the system bars (status and navigation bars) of edge-to-edge screens. */
object SystemBarsUtils {

    /** Pads by the system bars' insets on the chosen sides only; with no side chosen nothing changes. */
    @Composable
    fun Modifier.applySystemBars(start: Boolean = true, top: Boolean = true, end: Boolean = true, bottom: Boolean = true): Modifier {
        val sides = listOfNotNull(
            WindowInsetsSides.Start.takeIf { start },
            WindowInsetsSides.Top.takeIf { top },
            WindowInsetsSides.End.takeIf { end },
            WindowInsetsSides.Bottom.takeIf { bottom },
        ).reduceOrNull { all, side -> all + side } ?: return this
        return this.windowInsetsPadding(WindowInsets.systemBars.only(sides))
    }
}
