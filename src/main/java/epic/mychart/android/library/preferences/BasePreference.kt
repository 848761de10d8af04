package epic.mychart.android.library.preferences

import androidx.annotation.StringRes

/**
 * A row of the preferences screen: its key, its title and optional description, and whether the
 * row is listed at all ([showInList]), can be used ([isRowEnabled]) and is offered ([isRowAvailable]).
 * The subclasses give the row its kind (toggle, action, custom value, date).
 */
abstract class BasePreference(
    val key: MyChartPreference,
    @StringRes val resId: Int,
    @StringRes val subtitleResId: Int?,
    val showInList: Boolean,
    val isRowEnabled: Boolean,
    val isRowAvailable: Boolean
)
