/*
 * Builds the one-line Material 3 top bar. The title is cut to one line with an ellipsis, and the
 * navigation slot stays empty unless a back callback is given.
 */
package com.brivitra.patientengagement.core.compose.bar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import com.brivitra.patientengagement.core.R

/**
 * The compact (one-line) top bar: a back button when [onNavigationButtonClicked] is given, the
 * title, and the [actions] at the end.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompactCoreTopBar(
    title: String,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = {},
    onNavigationButtonClicked: (() -> Unit)? = null,
) {
    TopAppBar(
        title = { Text(text = title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        modifier = modifier,
        navigationIcon = {
            if (onNavigationButtonClicked != null) {
                // The callback itself is the click handler, so the button exists only when there
                // is something to call.
                IconButton(onClick = onNavigationButtonClicked) {
                    // The auto-mirrored arrow flips in right-to-left layouts; its description is
                    // the localized navigate-back string.
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.wp_generic_navigate_back))
                }
            }
        },
        actions = actions,
    )
}
