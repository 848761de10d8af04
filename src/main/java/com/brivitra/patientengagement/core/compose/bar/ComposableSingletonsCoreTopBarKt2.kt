package com.brivitra.patientengagement.core.compose.bar

import androidx.compose.foundation.layout.a1
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.brivitra.patientengagement.core.compose.button.icon.CoreCloseIconButton

internal object ComposableSingletonsCoreTopBarKt2 : (a1, Composer, Int) -> Unit {
    override fun invoke(scope: a1, composer: Composer, changed: Int) {
        // The body is skipped only when the mask equals 0x10 and the composer allows skipping.
        // skipToGroupEnd keeps the slot table in step with the skipped body.
        if ((changed and 0x11) == 0x10 && composer.skipping) composer.skipToGroupEnd() else {
            if (isTraceInProgress()) traceEventStart(-371507370, changed, -1, "com.brivitra.patientengagement.core.compose.bar.ComposableSingletons\$CoreTopBarKt.lambda-2.<anonymous> (CoreTopBar.kt:296)")
            // Remembered no-op click handler
            composer.startReplaceGroup(-572689434)
            var remembered = composer.rememberedValue()
            // Empty means nothing is stored yet, so the no-op lambda is created once and then
            // reused.
            if (remembered === Composer.Empty) {
                remembered = { }
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            composer.endReplaceGroup()
            CoreCloseIconButton(onClick, null, composer, 0x6, 0x2)
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
