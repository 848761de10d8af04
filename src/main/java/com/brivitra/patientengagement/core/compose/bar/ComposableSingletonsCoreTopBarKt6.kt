package com.brivitra.patientengagement.core.compose.bar

import androidx.compose.foundation.layout.a1
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.brivitra.patientengagement.core.compose.button.icon.CoreCloseIconButton

/**
 * Holds a body that emits only a close button with a remembered no-op handler. The scope argument
 * is unused.
 */
internal object ComposableSingletonsCoreTopBarKt6 : (a1, Composer, Int) -> Unit {
    override fun invoke(scope: a1, composer: Composer, changed: Int) {
        if ((changed and 0x11) == 0x10 && composer.skipping) composer.skipToGroupEnd() else {
            if (isTraceInProgress()) traceEventStart(1482354062, changed, -1, "com.brivitra.patientengagement.core.compose.bar.ComposableSingletons\$CoreTopBarKt.lambda-6.<anonymous> (CoreTopBar.kt:344)")
            // Remembered no-op click handler
            composer.startReplaceGroup(1162584042)
            var remembered = composer.rememberedValue()
            // This is an identity check against Composer.Empty. Any stored value counts as
            // present, so the lambda is built only once.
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
