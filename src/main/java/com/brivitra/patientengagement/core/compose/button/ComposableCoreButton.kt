/*
 * Draws the app's button in Compose by choosing a Material 3 button kind and its colours from the
 * type, priority and tone. Explicit colours override the theme's, and the text colour then depends
 * on whether the button is filled. An optional drawable is drawn as a 20dp bitmap before the text.
 */
package com.brivitra.patientengagement.core.compose.button

import android.graphics.drawable.Drawable
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.ui.buttons.CoreButton

/**
 * The app's button in Compose. Its colours come from the theme by [tone] (the brand's tint for
 * POSITIVE, the neutral button colours for NEUTRAL) or from [backgroundColor]/[textColor] (CUSTOM,
 * or whenever given). A PRIMARY button is filled, a SECONDARY one outlined, a LINK plain text.
 */
@Composable
fun ComposableCoreButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    text: String,
    buttonType: CoreButton.ButtonType = CoreButton.ButtonType.STANDARD,
    enabled: Boolean = true,
    priority: ButtonPriority = ButtonPriority.PRIMARY,
    tone: ButtonTone = ButtonTone.POSITIVE,
    theme: IPETheme,
    backgroundColor: Color? = null,
    textColor: Color? = null,
    image: Drawable? = null
) {
    val context = LocalContext.current
    // NEUTRAL reads the neutral button colour; every other tone, CUSTOM included, reads the tint,
    // which backgroundColor overrides when given.
    val themeBackground = Color(
        theme.getBrandedColor(context, if (tone == ButtonTone.NEUTRAL) IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR else IPETheme.BrandedColor.TINT_COLOR)
    )
    val background = backgroundColor ?: themeBackground
    // The text colour is textColor if given, else the neutral text colour, else white on a filled
    // primary button, else the background colour. E.g. a SECONDARY POSITIVE button has
    // tint-coloured text and a tint border.
    val foreground = textColor ?: if (tone == ButtonTone.NEUTRAL) {
        Color(theme.getBrandedColor(context, IPETheme.BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR))
    } else if (priority == ButtonPriority.PRIMARY && buttonType != CoreButton.ButtonType.LINK) Color.White else background
    val content: @Composable () -> Unit = {
        if (image != null) {
            // The icon is decorative, since the text beside it names the button.
            Image(image.toBitmap().asImageBitmap(), contentDescription = null, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text, color = foreground)
    }
    when {
        // LINK is checked first, so a link is always a text button whatever its priority;
        // SECONDARY gets a 1dp border in the background colour, and anything else is filled.
        buttonType == CoreButton.ButtonType.LINK -> TextButton(onClick, modifier, enabled) { content() }
        priority == ButtonPriority.SECONDARY -> OutlinedButton(onClick, modifier, enabled, border = BorderStroke(1.dp, background)) { content() }
        else -> Button(onClick, modifier, enabled, colors = ButtonDefaults.buttonColors(containerColor = background)) { content() }
    }
}
