/*
 * Draws text in the app's style by mapping each FontRamp step to a Material 3 typography style of
 * the current theme. The plain overload styles the whole string with one step. The segmented
 * overload builds an annotated string in which each segment carries its own step as a span, with
 * bold added where the segment asks for it. MyChartSegmentedText only forwards to the segmented
 * overload.
 */
package com.brivitra.patientengagement.core.compose

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp

/** A line of text in the app's style, at the given step of the type ramp (body text by default). */
@Composable
fun MyChartText(text: String, modifier: Modifier = Modifier, style: FontRamp = FontRamp.Body) {
    Text(text = text, modifier = modifier, style = textStyle(style))
}

/** Text made of segments, each with its own ramp step and emphasis. */
@Composable
fun MyChartText(segments: List<MyChartTextSegment>, modifier: Modifier = Modifier, maxLines: Int = Int.MAX_VALUE) {
    // Styles are looked up once per segment, in order, so styles[i] belongs to segments[i].
    val styles = segments.map { textStyle(it.style) }
    val text = buildAnnotatedString {
        segments.forEachIndexed { i, segment ->
            val bold = MyChartTextSegmentAttribute.BOLD in segment.attributes
            // A null font weight leaves the step's own weight in the merge, so only BOLD segments
            // change it.
            withStyle(styles[i].toSpanStyle().merge(SpanStyle(fontWeight = if (bold) FontWeight.Bold else null))) {
                append(segment.text)
            }
        }
    }
    // The first segment's style is the base for the whole text; an empty list draws nothing and
    // falls back to the body style.
    Text(text = text, modifier = modifier, maxLines = maxLines, style = styles.firstOrNull() ?: textStyle(FontRamp.Body))
}

/** Text made of segments (see [MyChartText]). */
@Composable
fun MyChartSegmentedText(segments: List<MyChartTextSegment>, modifier: Modifier = Modifier) {
    // maxLines keeps its default of Int.MAX_VALUE, so the text is not cut to a line count.
    MyChartText(segments, modifier)
}

/** The theme the screens' previews are drawn with: the app's current theme. */
val PreviewTheme: IPETheme
    get() = PEThemeProvider.get()

/**
 * The when has no else branch, so a new FontRamp step must be added here or this stops compiling;
 * Subtle and Link set fixed colours over bodyMedium.
 */
@Composable
private fun textStyle(step: FontRamp): TextStyle = when (step) {
    FontRamp.H1 -> MaterialTheme.typography.headlineSmall
    FontRamp.Body -> MaterialTheme.typography.bodyLarge
    FontRamp.Subtle -> MaterialTheme.typography.bodyMedium.copy(color = Color.DarkGray)
    FontRamp.Link -> MaterialTheme.typography.bodyMedium.copy(color = Color(0xFF1565C0), textDecoration = TextDecoration.Underline)
}
