package com.brivitra.patientengagement.core.compose

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** A line of body text in the app's style. */
@Composable
fun MyChartText(text: String, modifier: Modifier = Modifier) {
    Text(text = text, modifier = modifier)
}
