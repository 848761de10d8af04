package com.brivitra.patientengagement.core.compose.bar

import androidx.compose.foundation.layout.a1
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.brivitra.patientengagement.core.compose.button.icon.CoreCloseIconButton

internal object ComposableSingletonsCoreTopBarKt3 : (a1, Composer, Int) -> Unit {
    override fun invoke(scope: a1, composer: Composer, changed: Int) {
        if ((changed and 0x11) == 0x10 && composer.skipping) composer.skipToGroupEnd() else {
            if (isTraceInProgress()) traceEventStart(1386788958, changed, -1, "com.brivitra.patientengagement.core.compose.bar.ComposableSingletons\$CoreTopBarKt.lambda-3.<anonymous> (CoreTopBar.kt:308)")
            // Remembered no-op click handler
            composer.startReplaceGroup(934870471)
            var remembered = composer.rememberedValue()
            // The lambda is stored once, and recomposition returns that stored instance.
            if (remembered === Composer.Empty) {
                remembered = { }
                composer.updateRememberedValue(remembered)
            }
            // Only the lambda stored in this group ever occupies this slot, so the cast holds.
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            composer.endReplaceGroup()
            CoreCloseIconButton(onClick, null, composer, 0x6, 0x2)
            // Runs only under the same check as traceEventStart, so trace sections stay balanced.
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
