package com.brivitra.patientengagement.core.compose.bar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brivitra.patientengagement.core.compose.button.icon.CoreCloseIconButton

/**
 * Holds a body that emits only a close button with a remembered no-op handler. The scope is unused.
 */
internal object ComposableSingletonsCoreTopBarKt6 {
    /** The preview actions of CoreTopBar.kt's lambda-6. */
    val lambda6: @Composable RowScope.() -> Unit = {
        // Remembered no-op click handler
        CoreCloseIconButton(onClick = remember { { } })
    }
}
