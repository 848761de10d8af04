/*
 * Wraps a Material icon button showing the filled close icon, passing the caller's click handler
 * and modifier straight through.
 */
package com.brivitra.patientengagement.core.compose.button.icon

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brivitra.patientengagement.core.R

/** The top bar's close button. */
@Composable
fun CoreCloseIconButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    IconButton(onClick = onClick, modifier = modifier) {
        // The localized description is the button's only label for screen readers, since it shows
        // no text.
        Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.wp_generic_close))
    }
}
