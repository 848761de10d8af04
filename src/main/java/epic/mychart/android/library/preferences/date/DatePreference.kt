/*
 * getValue and setValue forward straight to the constructor's functions. Because the date row
 * reads back after each write, it shows whatever the backing store ends up holding, and one store
 * can back several rows.
 */
package epic.mychart.android.library.preferences.date

import epic.mychart.android.library.preferences.BasePreference
import epic.mychart.android.library.preferences.MyChartPreference
import java.time.Instant

/**
 * A row that shows a stored point in time and lets it be set to a picked day or cleared (null).
 * The value is read and written through [getter] and [setter] each time, never kept here.
 */
class DatePreference(
    key: MyChartPreference,
    resId: Int,
    subtitleResId: Int? = null,
    showInList: Boolean = true,
    isEnabled: Boolean = true,
    isAvailable: Boolean = true,
    private val getter: () -> Instant?,
    private val setter: (Instant?) -> Unit
) : BasePreference(key, resId, subtitleResId, showInList, isEnabled, isAvailable) {

    fun getValue(): Instant? = getter()

    fun setValue(value: Instant?) = setter(value)
}
