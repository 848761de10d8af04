package com.brivitra.patientengagement.core.compose.bar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brivitra.patientengagement.core.compose.bar.menu.CoreBarMenu
import com.brivitra.patientengagement.core.compose.button.icon.CoreCloseIconButton

internal object ComposableSingletonsCoreTopBarKt5 {
    /** The preview actions of CoreTopBar.kt's lambda-5. */
    val lambda5: @Composable RowScope.() -> Unit = {
        // Remembered no-op click handler
        CoreCloseIconButton(onClick = remember { { } })
        CoreBarMenu()
    }
}
