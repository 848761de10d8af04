/*
 * Wraps an Android EditText in Compose so the platform's autofill hints and input types apply.
 * Both public fields forward to EditTextField, which builds the EditText once in factory and
 * afterwards only pushes the state's value into it in update. Typed text flows out through
 * onValueChange, while text set from state is kept in the view's tag so its echo is not reported
 * back.
 */
package com.brivitra.patientengagement.core.compose

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.text.method.TransformationMethod
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.viewinterop.AndroidView

/**
 * A text field drawn by an EditText, so that autofill services see its [autofillHints] and
 * [inputType]. [onDone] runs on the keyboard's done action.
 */
@Composable
fun MyChartTextField(
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    onValueChange: (String) -> Unit,
    value: String,
    singleLine: Boolean = true,
    transformationMethod: TransformationMethod? = null,
    inputType: Int = InputType.TYPE_CLASS_TEXT,
    showKeyboard: Boolean = false,
    autofillHints: List<String> = emptyList(),
    keyboardType: KeyboardType = KeyboardType.Text,
    onDone: () -> Unit = {}
) {
    EditTextField(modifier, contentDescription, onValueChange, value, singleLine, transformationMethod, inputType, showKeyboard, autofillHints, onDone)
}

/** A password field (see [MyChartTextField]); its text is shown as dots. */
@Composable
fun MyChartSecureTextField(
    onValueChange: (String) -> Unit,
    value: String,
    inputType: Int = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
    autofillHints: List<String> = emptyList(),
    showKeyboard: Boolean = false,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    keyboardType: KeyboardType = KeyboardType.Password,
    onDone: () -> Unit = {}
) {
    // The secure field always has one line and password dots; only inputType, hints and the
    // keyboard request vary.
    EditTextField(modifier, contentDescription, onValueChange, value, true, PasswordTransformationMethod.getInstance(), inputType, showKeyboard, autofillHints, onDone)
}

@Composable
private fun EditTextField(
    modifier: Modifier,
    contentDescription: String?,
    onValueChange: (String) -> Unit,
    value: String,
    singleLine: Boolean,
    transformationMethod: TransformationMethod?,
    inputType: Int,
    showKeyboard: Boolean,
    autofillHints: List<String>,
    onDone: () -> Unit
) {
    // The listeners are set up once in factory, so they read these holders to call the latest
    // lambdas from later recompositions rather than the first ones.
    val currentOnValueChange = rememberUpdatedState(onValueChange)
    val currentOnDone = rememberUpdatedState(onDone)
    AndroidView(
        modifier = if (contentDescription == null) modifier else modifier.semantics { this.contentDescription = contentDescription },
        factory = { context ->
            EditText(context).apply {
                // These settings are applied only when the view is created; later changes to them
                // do not reach it, since update only syncs the text.
                this.inputType = inputType
                isSingleLine = singleLine
                if (transformationMethod != null) this.transformationMethod = transformationMethod
                if (autofillHints.isNotEmpty()) setAutofillHints(*autofillHints.toTypedArray())
                // Every field shows a done action, whether or not it is single-line.
                imeOptions = EditorInfo.IME_ACTION_DONE
                // Returning true only for the done action marks it handled; any other action is
                // left to the default handling.
                setOnEditorActionListener { _, actionId, _ ->
                    (actionId == EditorInfo.IME_ACTION_DONE).also { if (it) currentOnDone.value() }
                }
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                    override fun afterTextChanged(s: Editable?) {
                        val text = s?.toString().orEmpty()
                        // Text equal to the tag was just set by update and is not passed back.
                        // E.g. state "ab" sets tag "ab", and the watcher's "ab" is skipped; the
                        // user then types "c", and "abc" differs from the tag, so it is reported.
                        if (text != tag) currentOnValueChange.value(text)
                    }
                })
                // The keyboard is asked for only if focus was taken, and the request is posted so
                // it runs once the view is attached.
                if (showKeyboard && requestFocus()) {
                    post { (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(this, 0) }
                }
            }
        },
        update = { editText ->
            // The tag holds the value set from state, so setting it does not report a change.
            if (editText.text.toString() != value) {
                // The tag must be set before setText, because setText fires the watcher at once.
                editText.tag = value
                editText.setText(value)
                // Puts the cursor after the new text instead of at its start.
                editText.setSelection(value.length)
            }
        }
    )
}
