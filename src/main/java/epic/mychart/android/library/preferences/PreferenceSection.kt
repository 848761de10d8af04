package epic.mychart.android.library.preferences

import androidx.annotation.StringRes

/** A titled group of rows on the preferences screen, in the order they are shown. */
class PreferenceSection(@StringRes val titleResId: Int, val preferences: List<BasePreference>)
