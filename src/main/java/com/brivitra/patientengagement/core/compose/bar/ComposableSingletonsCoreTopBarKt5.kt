package com.brivitra.patientengagement.core.compose.bar

import androidx.compose.foundation.layout.a1
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.brivitra.patientengagement.core.compose.bar.menu.CoreBarMenu
import com.brivitra.patientengagement.core.compose.button.icon.CoreCloseIconButton

internal object ComposableSingletonsCoreTopBarKt5 : (a1, Composer, Int) -> Unit {
    override fun invoke(scope: a1, composer: Composer, changed: Int) {
        // When skipped, the close button and CoreBarMenu from the last composition stay in place.
        if ((changed and 0x11) == 0x10 && composer.skipping) composer.skipToGroupEnd() else {
            if (isTraceInProgress()) traceEventStart(-815156404, changed, -1, "com.brivitra.patientengagement.core.compose.bar.ComposableSingletons\$CoreTopBarKt.lambda-5.<anonymous> (CoreTopBar.kt:331)")
            // Remembered no-op click handler
            composer.startReplaceGroup(-344975607)
            var remembered = composer.rememberedValue()
            // The lambda is created once per slot, so onClick keeps the same identity across
            // recompositions.
            if (remembered === Composer.Empty) {
                remembered = { }
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            composer.endReplaceGroup()
            CoreCloseIconButton(onClick, null, composer, 0x6, 0x2)
            CoreBarMenu(null, composer, 0, 0x1)
            // Paired with traceEventStart under the same guard.
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
