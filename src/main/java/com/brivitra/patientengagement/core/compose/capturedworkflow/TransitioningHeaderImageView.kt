package com.brivitra.patientengagement.core.compose.capturedworkflow

import androidx.annotation.DrawableRes
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay

/**
 * Displays a transitioning header image view
 *
 * @param portraitResList List of resources for vertical display
 * @param landscapeResList List of resources to show in horizontal display
 * @param isLandscape Whether or not the display is horizontal
 * @param usesClipHeaders Whether or not the image uses clip headers in portrait mode
 */
@Composable
fun TransitioningHeaderImageView(
    @DrawableRes portraitResList: List<Int>,
    @DrawableRes landscapeResList: List<Int>,
    isLandscape: Boolean,
    usesClipHeaders: Boolean
) {
    // Remembered so the shown image survives recomposition; starts at the first image.
    val currentImageIndexState = remember {
        mutableIntStateOf(0)
    }
    // Falls back to the portrait list when there are no landscape images.
    val showsLandscape = isLandscape && landscapeResList.isNotEmpty()
    // Advances to the next image once, after a one second delay, unless already on the last one
    LaunchedEffect(Unit) {
        delay(1000)
        // Bounded by the list shown; with one image lastIndex is 0, so no transition happens.
        if (currentImageIndexState.intValue != (if (showsLandscape) landscapeResList else portraitResList).lastIndex) {
            currentImageIndexState.intValue += 1
        }
    }
    // The incoming image starts fading in 90 ms after the outgoing one starts fading out; both
    // fades last 1500 ms, so they overlap.
    AnimatedContent(
        targetState = currentImageIndexState.intValue,
        label = "HeaderImageAnim",
        transitionSpec = {
            fadeIn(
                animationSpec = tween(1500, delayMillis = 90)
            ) togetherWith fadeOut(
                animationSpec = tween(1500)
            )
        }
    ) { index ->
        val res: Int
        if (showsLandscape) {
            res = landscapeResList[index]
            BasicHeaderImageView(resourceId = res)
        } else {
            res = portraitResList[index]
            // Reached only in portrait, so isInWhatsNew is always false.
            if (usesClipHeaders && !isLandscape) {
                ClipHeaderImageView(resourceId = res, isInWhatsNew = isLandscape)
            } else {
                BasicHeaderImageView(resourceId = res)
            }
        }
    }
}
