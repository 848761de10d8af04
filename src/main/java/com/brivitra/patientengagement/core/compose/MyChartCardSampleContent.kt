/*
 * Sample card bodies held as composable lambdas, each a full-width MyChartText with 16dp padding.
 */
package com.brivitra.patientengagement.core.compose

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Passed as a card's content slot when it is rendered.
 */
internal val normalCardContent: @Composable () -> Unit = {
    MyChartText("Normal Card", Modifier.fillMaxWidth().padding(16.dp))
}

internal val interactableCardContent: @Composable () -> Unit = {
    MyChartText("Interactable Card", Modifier.fillMaxWidth().padding(16.dp))
}
