/*
 * Provides two pieces for the login username field. One is a Compose label whose colour switches
 * on LoginMode; the other is a text transformation for the EditText that moves the cursor to the
 * end on focus.
 */
package com.brivitra.patientengagement.authentication.login.views

import android.text.method.SingleLineTransformationMethod
import android.graphics.Rect
import android.view.View
import android.widget.EditText
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.models.LoginMode

/** The label of the login form's username field; in EpicID mode it is Epic red on the border line. */
@Composable
fun EpicIDLabel(label: String, loginMode: LoginMode, modifier: Modifier = Modifier) {
    // Any LoginMode other than EpicID uses the theme's onSurface colour. The 4 dp horizontal
    // padding is chained after the caller's modifier.
    Text(
        text = label,
        modifier = modifier.padding(horizontal = 4.dp),
        style = MaterialTheme.typography.bodyMedium,
        color = if (loginMode == LoginMode.EpicID) colorResource(R.color.wp_EpicRed) else MaterialTheme.colorScheme.onSurface
    )
}

/** Shows the text on one line and puts the cursor at its end when the field gains focus. */
class EndCursorTransformationMethod : SingleLineTransformationMethod() {
    override fun onFocusChanged(view: View?, sourceText: CharSequence?, focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(view, sourceText, focused, direction, previouslyFocusedRect)
        // Only an EditText that gains focus moves its cursor. setSelection is posted so that it
        // runs after the current focus handling has returned.
        if (focused && view is EditText) view.post { view.setSelection(view.text.length) }
    }
}
