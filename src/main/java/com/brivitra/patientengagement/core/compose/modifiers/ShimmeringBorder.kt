/*
 * Draws a stroked rounded rectangle behind a composable's content as a border, optionally
 * animating its opacity forever. When showBorder is false the modifier is returned unchanged, so
 * no animation or drawing is set up. Otherwise composed gives each element its own infinite
 * transition.
 */
package com.brivitra.patientengagement.core.compose.modifiers

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * A rounded border in [color] that starts [topOffset] px below the top (so a label can sit on its
 * top line). With [showShimmer] the border pulses between faint and full colour.
 */
fun Modifier.shimmeringBorder(color: Color, cornerRadius: Float, topOffset: Int, showBorder: Boolean, showShimmer: Boolean): Modifier =
    if (!showBorder) this else composed {
        // The animated value multiplies the colour's own alpha, so a half-transparent colour
        // pulses between 0.15 and 0.5.
        val alpha = if (showShimmer) {
            rememberInfiniteTransition(label = "shimmer").animateFloat(
                initialValue = 0.3f, targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(800, easing = LinearEasing), RepeatMode.Reverse), label = "shimmer alpha"
            ).value
        } else 1f
        drawBehind {
            // The stroke is centred on the path, so insetting by half its width keeps the whole 2
            // dp line inside the bounds.
            val stroke = 2.dp.toPx()
            drawRoundRect(
                color = color.copy(alpha = color.alpha * alpha),
                topLeft = Offset(stroke / 2, topOffset + stroke / 2),
                size = Size(size.width - stroke, size.height - topOffset - stroke),
                cornerRadius = CornerRadius(cornerRadius.dp.toPx()),
                style = Stroke(stroke)
            )
        }
    }

/**
 * These local helpers turn plain numbers into Dp, so cornerRadius is read as dp, not pixels.
 */
private val Int.dp get() = androidx.compose.ui.unit.Dp(this.toFloat())
private val Float.dp get() = androidx.compose.ui.unit.Dp(this)
