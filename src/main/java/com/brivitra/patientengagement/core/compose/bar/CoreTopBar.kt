/*
 * Draws a top bar that collapses as expandedFraction falls from 1 to 0, interpolating its height,
 * title size and margins and fading out the user's name. Colours come from the theme's header
 * background, with a content colour from ColorUtil that contrasts with it. That colour is given to
 * the actions through LocalContentColor, and the whole column is padded by SystemBarsUtils from
 * the insets.
 */
package com.brivitra.patientengagement.core.compose.bar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowInsetsCompat
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils
import com.brivitra.patientengagement.core.utilities.color.ColorUtil

/**
 * A collapsing top bar in the organization's header colours. [expandedFraction] 1 shows the
 * expanded bar: a large title, with the [user]'s name under it, below the row of [actions]. At 0
 * only the 56dp row is left, with the title in it beside the actions. The bar is padded by the
 * status bar of [insets].
 */
@Composable
fun CoreTopBar(
    title: String,
    expandedFraction: Float,
    actions: @Composable RowScope.() -> Unit,
    user: IPEPerson?,
    insets: WindowInsetsCompat,
) {
    // Clamped so that heights, sizes, margins and alpha stay between the collapsed and expanded
    // values.
    val fraction = expandedFraction.coerceIn(0f, 1f)
    val context = LocalContext.current
    val background = PEThemeProvider.get().getBrandedColor(context, IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR)
    // The contrasting colour is used for the title and the name and, through LocalContentColor,
    // for the action icons.
    val content = Color(ColorUtil.getContrastingColor(context, background))
    CompositionLocalProvider(LocalContentColor provides content) {
        Column(
            modifier = SystemBarsUtils.applyInsetsPadding(
                Modifier.fillMaxWidth().background(Color(background)),
                insets,
                true,
                true,
                true,
                false,
            ),
        ) {
            // The box grows from 56dp collapsed to 112dp expanded. At fraction 0.5 it is 84dp
            // tall, and the title is 24sp with a 64dp end margin and a 12dp bottom margin.
            Box(modifier = Modifier.fillMaxWidth().height(56.dp + 56.dp * fraction)) {
                // The actions stay in the top 56dp at the end, in the same place at any fraction.
                Row(
                    modifier = Modifier.align(Alignment.TopEnd).height(56.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    content = actions,
                )
                // The title moves from the bottom of the expanded area into the collapsed row,
                // leaving room for the actions as it rises.
                Text(
                    text = title,
                    color = content,
                    fontSize = lerp(20.sp, 28.sp, fraction),
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 16.dp, end = lerp(112.dp, 16.dp, fraction), bottom = lerp(16.dp, 8.dp, fraction)),
                )
            }
            // The name row is left out when there is no user or the bar is fully collapsed. In
            // between, its height is 24dp times the fraction, clipToBounds crops the text as it
            // shrinks, and its alpha fades by the same fraction; a null nickname shows as empty.
            if (user != null && fraction > 0f) {
                Text(
                    text = user.nickname.orEmpty(),
                    color = content.copy(alpha = fraction),
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .height(24.dp * fraction)
                        .clipToBounds()
                        .padding(start = 16.dp, end = 16.dp),
                )
            }
        }
    }
}
