package com.brivitra.patientengagement.core.compose.bar

import androidx.compose.foundation.layout.a1
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.brivitra.patientengagement.core.compose.bar.menu.CoreBarMenu
import com.brivitra.patientengagement.core.compose.button.icon.CoreCloseIconButton

/**
 * A single stateless object, so every composition passes the same function instance. The scope
 * argument is never read.
 */
internal object ComposableSingletonsCoreTopBarKt1 : (a1, Composer, Int) -> Unit {
    override fun invoke(scope: a1, composer: Composer, changed: Int) {
        if ((changed and 0x11) == 0x10 && composer.skipping) composer.skipToGroupEnd() else {
            if (isTraceInProgress()) traceEventStart(-1695080932, changed, -1, "com.brivitra.patientengagement.core.compose.bar.ComposableSingletons\$CoreTopBarKt.lambda-1.<anonymous> (CoreTopBar.kt:282)")
            // Remembered no-op click handler
            composer.startReplaceGroup(-2080255099)
            var remembered = composer.rememberedValue()
            // The handler is built only on first composition and reused afterwards, so
            // CoreCloseIconButton always receives the same onClick instance.
            if (remembered === Composer.Empty) {
                remembered = { }
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            composer.endReplaceGroup()
            CoreCloseIconButton(onClick, null, composer, 0x6, 0x2)
            CoreBarMenu(null, composer, 0, 0x1)
            // Uses the same guard as traceEventStart so trace sections stay paired.
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
