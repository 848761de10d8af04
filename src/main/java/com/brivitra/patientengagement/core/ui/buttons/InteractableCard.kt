/*
 * Draws a tappable Material card holding a row with a 32 dp icon and a text label; the whole card
 * receives taps.
 */
package com.brivitra.patientengagement.core.ui.buttons

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.core.compose.MyChartText

/** A card the user taps: a leading icon and a label. */
@Composable
fun InteractableCard(@DrawableRes leadingIconRes: Int, label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier goes on the card, so it sizes and places the whole thing.
    Card(onClick = onClick, modifier = modifier) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon has no content description, so screen readers announce only the label.
            Image(painterResource(leadingIconRes), contentDescription = null, modifier = Modifier.size(32.dp))
            MyChartText(label, Modifier.padding(start = 16.dp))
        }
    }
}
