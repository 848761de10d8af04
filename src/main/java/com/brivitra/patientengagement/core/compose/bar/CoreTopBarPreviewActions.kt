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
internal object CoreTopBarPreviewActions {
    /** Preview actions of [CoreTopBar]: a close button that does nothing, then the bar menu. */
    val closeAndMenu: @Composable RowScope.() -> Unit = {
        CoreCloseIconButton(onClick = remember { { } })
        CoreBarMenu()
    }

    /** Preview actions of [CoreTopBar]: only a close button that does nothing. */
    val close: @Composable RowScope.() -> Unit = {
        CoreCloseIconButton(onClick = remember { { } })
    }
}
