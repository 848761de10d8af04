/*
 * Shows an overflow icon button that opens a dropdown of the caller's items; whether the menu is
 * open lives only inside this composable.
 */
package com.brivitra.patientengagement.core.compose.bar.menu

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brivitra.patientengagement.core.R

/** The top bar's overflow button, opening a menu of [items]. */
@Composable
fun CoreBarMenu(modifier: Modifier = Modifier, items: @Composable ColumnScope.() -> Unit = {}) {
    // Kept with remember, so the open state survives recomposition but resets when the menu leaves
    // the composition; callers cannot open or close it.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        IconButton(onClick = { expanded = true }) {
            Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.wp_generic_more_options))
        }
        // Only a dismiss request, such as a tap outside or a back press, sets expanded back to
        // false.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }, content = items)
    }
}
