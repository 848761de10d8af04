/*
 * Shows a Material 3 date picker inside a dialog, seeded with an optional date in epoch
 * milliseconds. Confirming reports the picker's current selection, which may be null, and then
 * closes the dialog. Cancelling or an outside dismissal only calls onDismiss.
 */
package com.brivitra.patientengagement.core.compose.date

import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider

@Composable
fun CoreDatePickerDialog(
    selectedDate: Long? = null,
    onDateSelected: (Long?) -> Unit,
    onDismiss: () -> Unit
) {
    val theme = PEThemeProvider.get()
    // The initial date is read only when the state is first created, so a later change to
    // selectedDate does not move the picker.
    val datePickerState = rememberDatePickerState(initialSelectedDateMillis = selectedDate)
    // The confirm action calls onDateSelected before onDismiss, so the caller gets the date before
    // it closes the dialog.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onDateSelected(datePickerState.selectedDateMillis)
                    onDismiss()
                }
            ) {
                Text(
                    text = stringResource(id = R.string.wp_generic_ok),
                    color = theme.getBrandedColor(IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR)
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel uses the negative branded colour and OK uses the neutral one, both from
                // the same theme.
                Text(
                    text = stringResource(id = R.string.wp_generic_cancel),
                    color = theme.getBrandedColor(IPETheme.BrandedColor.NEGATIVE_BUTTON_COLOR)
                )
            }
        }
    ) {
        DatePicker(state = datePickerState)
    }
}
