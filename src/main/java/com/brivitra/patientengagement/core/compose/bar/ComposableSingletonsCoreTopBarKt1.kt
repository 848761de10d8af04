package com.brivitra.patientengagement.core.compose.bar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brivitra.patientengagement.core.compose.bar.menu.CoreBarMenu
import com.brivitra.patientengagement.core.compose.button.icon.CoreCloseIconButton

/**
 * A single stateless object, so every composition passes the same function instance. The scope
 * argument is never read.
 */
internal object ComposableSingletonsCoreTopBarKt1 {
    /** The preview actions of CoreTopBar.kt's lambda-1. */
    val lambda1: @Composable RowScope.() -> Unit = {
        // Remembered no-op click handler
        CoreCloseIconButton(onClick = remember { { } })
        CoreBarMenu()
    }
}
