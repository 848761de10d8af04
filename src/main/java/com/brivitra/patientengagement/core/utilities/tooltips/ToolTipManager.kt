/*
 * Reads the tool tip flags from their preferences file into an array. The array is indexed the
 * same way ToolTipSelectorFragment indexes its list, because both sort the keys.
 */
package com.brivitra.patientengagement.core.utilities.tooltips

import android.content.Context
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI

/**
 * The tool tips the app has recorded, as [ToolTipSelectorFragment] lists them: one flag per tool
 * tip in the "tooltips" preferences file, true once it was shown.
 */
object ToolTipManager {

    private const val FILE = "com.brivitra.patientengagement.core.tooltips"

    /** The shown flags of the recorded tool tips, in the order of their ids; empty before the app has started. */
    @JvmStatic
    fun getToolStates(): BooleanArray {
        // With no application component yet, the result is an empty array, not null.
        val context = getApplicationComponentAPI()?.appContext ?: return BooleanArray(0)
        val store = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // String order gives a stable index: keys "b", "a" and "c" land at positions 0 "a", 1 "b"
        // and 2 "c".
        val ids = store.all.keys.sorted()
        return BooleanArray(ids.size) { store.getBoolean(ids[it], false) }
    }
}
