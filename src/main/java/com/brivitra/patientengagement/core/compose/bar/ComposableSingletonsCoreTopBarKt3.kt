package com.brivitra.patientengagement.core.compose.bar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brivitra.patientengagement.core.compose.button.icon.CoreCloseIconButton

internal object ComposableSingletonsCoreTopBarKt3 {
    /** The preview actions of CoreTopBar.kt's lambda-3. */
    val lambda3: @Composable RowScope.() -> Unit = {
        // Remembered no-op click handler
        CoreCloseIconButton(onClick = remember { { } })
    }
}
