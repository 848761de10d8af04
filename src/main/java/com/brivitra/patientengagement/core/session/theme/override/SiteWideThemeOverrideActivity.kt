/*
 * Builds a Compose form with one text field per branded colour, leaving out UNKNOWN. The fields
 * are seeded from the private preferences file, where each colour's override is kept under its
 * enum name. Edits live in a state map until Save, which walks the map once, writes or removes
 * entries, and closes the activity.
 */
package com.brivitra.patientengagement.core.session.theme.override

import android.content.Context
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.graphics.toColorInt
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.general.CoreActivity
import com.brivitra.patientengagement.core.session.IPETheme

/**
 * The developer editor of site-wide theme overrides: one colour field ("#RRGGBB" or "#AARRGGBB")
 * per branded colour. Save stores the valid values (an empty field removes the override) in the
 * overrides preferences file and closes the editor.
 */
class SiteWideThemeOverrideActivity : CoreActivity() {

    companion object {
        /**
         * The overrides are stored in the preferences file with this name.
         */
        private const val FILE = "com.brivitra.patientengagement.core.sitewidethemeoverrides"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val colors = IPETheme.BrandedColor.entries.filter { it != IPETheme.BrandedColor.UNKNOWN }
        setContent {
            // The map is remembered so edits survive recomposition; a colour with no stored value
            // starts as an empty field.
            val values = remember { mutableStateMapOf<IPETheme.BrandedColor, String>().apply { colors.forEach { put(it, store.getString(it.name, "") ?: "") } } }
            Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp)) {
                colors.forEach { color ->
                    val text = values[color] ?: ""
                    // Input is trimmed on every change, and a non-empty value that toColorInt
                    // cannot parse marks the field as an error without blocking the edit.
                    OutlinedTextField(
                        value = text,
                        onValueChange = { values[color] = it.trim() },
                        label = { Text(color.name) },
                        isError = text.isNotEmpty() && runCatching { text.toColorInt() }.isFailure,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // apply() commits to memory at once and to disk in the background, so finish()
                // does not wait for the write.
                Button(onClick = {
                    val editor = store.edit()
                    values.forEach { (color, value) ->
                        when {
                            // An empty field deletes the key, and a parsable value such as #FF0000
                            // is written. An unparsable value such as #12 matches no branch, so
                            // whatever was stored before is kept.
                            value.isEmpty() -> editor.remove(color.name)
                            runCatching { value.toColorInt() }.isSuccess -> editor.putString(color.name, value)
                        }
                    }
                    editor.apply()
                    finish()
                }, modifier = Modifier.padding(top = 16.dp)) { Text(stringResource(R.string.wp_generic_save)) }
            }
        }
    }
}
