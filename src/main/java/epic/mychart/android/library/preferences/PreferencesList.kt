/*
 * Draws the preferences screen in Compose as one scrolling column, with a divider under each shown
 * row. Each kind of row has its own composable. The row reads its preference once into remembered
 * state and writes through the preference's own methods. It then shows the value the preference
 * hands back, so a preference that adjusts or refuses a change is shown as it really is. RowText
 * supplies the shared text layout and rowPadding the shared padding.
 */
package epic.mychart.android.library.preferences

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.core.compose.date.CoreDatePickerDialog
import epic.mychart.android.library.R
import epic.mychart.android.library.preferences.date.DatePreference
import java.time.Instant

/**
 * The preferences screen's list: each section's title, then its rows by kind. Rows not shown in
 * the list, not available, or toggles that say they are not available now, are left out.
 */
@Composable
fun PreferencesList(preferenceSections: List<PreferenceSection>, modifier: Modifier = Modifier) {
    // A plain scrolling Column composes every row at once, not lazily.
    Column(modifier = modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        preferenceSections.forEach { section ->
            Text(
                text = stringResource(section.titleResId),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 24.dp, bottom = 8.dp)
            )
            // A toggle's isAvailable() is called during composition, so it runs again whenever the
            // list recomposes.
            section.preferences
                .filter { it.showInList && it.isRowAvailable && (it !is TogglePreference || it.isAvailable()) }
                .forEach { preference ->
                    when (preference) {
                        is TogglePreference -> ToggleRow(preference)
                        is ActionPreference -> ActionRow(preference)
                        is CustomValuePreference -> CustomValueRow(preference)
                        is DatePreference -> DateRow(preference)
                    }
                    // A divider follows every shown row, the last row of a section included.
                    HorizontalDivider()
                }
        }
    }
}

/**
 * Draws the title, then the optional subtitle, then the value line. The value line is drawn only
 * for a value that is neither null nor empty.
 */
@Composable
private fun RowText(preference: BasePreference, value: String?, modifier: Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(text = stringResource(preference.resId), style = MaterialTheme.typography.bodyLarge)
        preference.subtitleResId?.let {
            Text(text = stringResource(it), style = MaterialTheme.typography.bodySmall)
        }
        if (!value.isNullOrEmpty()) {
            Text(text = value, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
        }
    }
}

/**
 * Shared by all the rows. ToggleRow and ActionRow apply it after their click modifiers, so the
 * padding lies inside the touch area.
 */
private val rowPadding = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)

@Composable
private fun ToggleRow(preference: TogglePreference) {
    val context = LocalContext.current
    // Read once when the row enters composition; a change made elsewhere appears only when the row
    // is composed anew.
    var checked by remember { mutableStateOf(preference.isEnabled()) }
    // toggleable makes the whole row a single switch target for touch and accessibility. With
    // isRowEnabled off, both the row and the switch are inert.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, enabled = preference.isRowEnabled, role = Role.Switch) {
                // The row shows the state the preference reports back, not the requested one.
                checked = preference.applyToggle(context, it)
            }
            .then(rowPadding),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RowText(preference, null, Modifier.weight(1f))
        // onCheckedChange is null, so the switch only mirrors checked and takes no clicks of its
        // own.
        Switch(checked = checked, onCheckedChange = null, enabled = preference.isRowEnabled)
    }
}

@Composable
private fun ActionRow(preference: ActionPreference) {
    val context = LocalContext.current
    RowText(
        preference, null,
        Modifier.fillMaxWidth().clickable(enabled = preference.isRowEnabled) { preference.handleClick(context) }.then(rowPadding)
    )
}

@Composable
private fun CustomValueRow(preference: CustomValuePreference) {
    val context = LocalContext.current
    // getCustomValue throws while no value has been stored; the row then shows none.
    var value by remember { mutableStateOf(runCatching { preference.getCustomValue() }.getOrDefault("")) }
    var editing by remember { mutableStateOf(false) }
    RowText(
        preference, value,
        Modifier.fillMaxWidth().clickable(enabled = preference.isRowEnabled) { editing = true }.then(rowPadding)
    )
    if (editing) {
        // The remember inside the if drops the draft when the dialog closes, so each opening
        // starts from the value shown.
        var text by remember { mutableStateOf(value) }
        // Dismissing the dialog or pressing Cancel discards the draft; only OK writes. The text is
        // trimmed first, e.g. " 8080 " becomes "8080", and the row then shows whatever
        // applyCustomValue returns.
        AlertDialog(
            onDismissRequest = { editing = false },
            title = { Text(stringResource(preference.resId)) },
            text = { OutlinedTextField(value = text, onValueChange = { text = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    value = preference.applyCustomValue(context, text.trim())
                    editing = false
                }) { Text(stringResource(R.string.wp_generic_ok)) }
            },
            dismissButton = {
                TextButton(onClick = { editing = false }) { Text(stringResource(R.string.wp_generic_cancel)) }
            }
        )
    }
}

@Composable
private fun DateRow(preference: DatePreference) {
    // After every set, the value is read back from the preference, so the row shows what was
    // actually stored.
    var value by remember { mutableStateOf(preference.getValue()) }
    var picking by remember { mutableStateOf(false) }
    Row(modifier = Modifier.fillMaxWidth().then(rowPadding), verticalAlignment = Alignment.CenterVertically) {
        RowText(
            preference, value?.toString(),
            Modifier.weight(1f).clickable(enabled = preference.isRowEnabled) { picking = true }
        )
        // The clear button appears only while a value is stored; it writes null.
        if (value != null) {
            TextButton(onClick = {
                preference.setValue(null)
                value = preference.getValue()
            }) { Text(stringResource(R.string.wp_preferences_clear_date)) }
        }
    }
    if (picking) {
        // The picker works in epoch milliseconds. The stored Instant is converted to millis for
        // the first selection, a picked millis value is converted back, and a null pick clears the
        // date.
        CoreDatePickerDialog(
            selectedDate = value?.toEpochMilli(),
            onDateSelected = { millis ->
                preference.setValue(millis?.let { Instant.ofEpochMilli(it) })
                value = preference.getValue()
            },
            onDismiss = { picking = false }
        )
    }
}
