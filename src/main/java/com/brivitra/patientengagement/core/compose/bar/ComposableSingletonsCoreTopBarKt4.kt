package com.brivitra.patientengagement.core.compose.bar

import androidx.compose.foundation.layout.a1
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.brivitra.patientengagement.core.compose.button.icon.CoreCloseIconButton

/**
 * Kept as one object so every composition passes an identical function instance.
 */
internal object ComposableSingletonsCoreTopBarKt4 : (a1, Composer, Int) -> Unit {
    override fun invoke(scope: a1, composer: Composer, changed: Int) {
        if ((changed and 0x11) == 0x10 && composer.skipping) composer.skipToGroupEnd() else {
            if (isTraceInProgress()) traceEventStart(-563720647, changed, -1, "com.brivitra.patientengagement.core.compose.bar.ComposableSingletons\$CoreTopBarKt.lambda-4.<anonymous> (CoreTopBar.kt:320)")
            // Remembered no-op click handler
            composer.startReplaceGroup(-1852536632)
            var remembered = composer.rememberedValue()
            // The slot is Composer.Empty only on first composition. The no-op lambda stored then
            // is returned on every later recomposition.
            if (remembered === Composer.Empty) {
                remembered = { }
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            // This must close the group opened above before the button is emitted, or group
            // nesting becomes unbalanced.
            composer.endReplaceGroup()
            CoreCloseIconButton(onClick, null, composer, 0x6, 0x2)
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
