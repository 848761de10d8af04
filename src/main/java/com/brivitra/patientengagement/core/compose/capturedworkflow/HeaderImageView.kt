/*
 * Draws header images scaled to fill the width. One is plain; the other clips the image with a
 * shape whose bottom edge bows downward in a quadratic curve.
 */
package com.brivitra.patientengagement.core.compose.capturedworkflow

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.ui.draw.clip
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

/** A header image across the full width. */
@Composable
fun BasicHeaderImageView(@DrawableRes resourceId: Int) {
    Image(painterResource(resourceId), contentDescription = null, Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)
}

/** A header image whose bottom edge is clipped to a curve; in What's New the curve is shallower. */
@Composable
fun ClipHeaderImageView(@DrawableRes resourceId: Int, isInWhatsNew: Boolean) {
    // depth is a fraction of the image height: 0.12 on a 200 px image puts both bottom corners at
    // 176 px.
    val depth = if (isInWhatsNew) 0.06f else 0.12f
    val curve = GenericShape { size, _ ->
        lineTo(size.width, 0f)
        lineTo(size.width, size.height * (1 - depth))
        // The control point sits at (1 + depth) of the height, 224 px in that example, so the
        // curve's midpoint lands at 0.25·176 + 0.5·224 + 0.25·176 = 200 px: the curve always
        // touches the bottom edge at the centre.
        quadraticBezierTo(size.width / 2, size.height * (1 + depth), 0f, size.height * (1 - depth))
        close()
    }
    Image(painterResource(resourceId), contentDescription = null, Modifier.fillMaxWidth().clip(curve), contentScale = ContentScale.FillWidth)
}
