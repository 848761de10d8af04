/*
 * Builds the dialog from the file's current contents each time it is created: one checkbox per
 * key, labelled with the key itself, in sorted key order. Ticking or unticking only edits the
 * local array. Only the positive button writes that array back, so ticks that were not confirmed
 * are not kept when the dialog is recreated.
 */
package com.brivitra.patientengagement.core.utilities.tooltips

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.brivitra.patientengagement.core.R

/**
 * Lists the tool tips the app has recorded (in the "tooltips" preferences file, one flag per tool
 * tip: true once it was shown). Unticking a tool tip and confirming marks it unshown, so it shows
 * again.
 */
class ToolTipSelectorFragment : DialogFragment() {

    companion object {
        private const val FILE = "com.brivitra.patientengagement.core.tooltips"

        @JvmStatic
        fun newInstance(): ToolTipSelectorFragment = ToolTipSelectorFragment()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val store = requireContext().getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val ids = store.all.keys.sorted()
        val shown = BooleanArray(ids.size) { store.getBoolean(ids[it], false) }
        val builder = AlertDialog.Builder(requireContext()).setTitle(R.string.wp_preferences_tool_tips_title)
        // With no recorded keys there is no list, only a message and OK.
        if (ids.isEmpty()) {
            return builder.setMessage(R.string.wp_tool_tips_none_recorded)
                .setPositiveButton(R.string.wp_generic_ok, null)
                .create()
        }
        return builder
            .setMultiChoiceItems(ids.toTypedArray(), shown) { _, which, isChecked -> shown[which] = isChecked }
            .setPositiveButton(R.string.wp_generic_ok) { _, _ ->
                val editor = store.edit()
                // Every id is written, changed or not; cancelling or dismissing writes nothing.
                ids.forEachIndexed { index, id -> editor.putBoolean(id, shown[index]) }
                // apply updates the in-memory values at once and writes the file in the
                // background.
                editor.apply()
            }
            .setNegativeButton(R.string.wp_generic_cancel, null)
            .create()
    }
}
