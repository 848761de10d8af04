package com.brivitra.patientengagement.core.compose.bar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brivitra.patientengagement.core.compose.button.icon.CoreCloseIconButton

/**
 * Kept as one object so every composition passes an identical function instance.
 */
internal object ComposableSingletonsCoreTopBarKt4 {
    /** The preview actions of CoreTopBar.kt's lambda-4. */
    val lambda4: @Composable RowScope.() -> Unit = {
        // Remembered no-op click handler
        CoreCloseIconButton(onClick = remember { { } })
    }
}
