/*
 * The base of every settings row. It holds three LiveData states for the view to observe: checked
 * starts off, the toggle starts available, and the settings link starts hidden. Subclasses say
 * whether the setting is on and react to flips. updateState copies isEnabled into the checked
 * state.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import androidx.lifecycle.MutableLiveData
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsView
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsViewModel

/**
 * A row of the account settings screen: a title, an optional secondary text and a switch. The
 * switch may be replaced by a link to the system settings where the row's state is changed.
 */
abstract class AccountSettingsItem(
    private val viewModel: AccountSettingsViewModel,
    context: Context,
    val title: String,
    val secondaryText: String?
) {
    private val checked = MutableLiveData(false)
    private val toggleAvailable = MutableLiveData(true)
    private val settingsLink = MutableLiveData(false)

    /**
     * Exposes the view model given at construction, which the constructor keeps private.
     */
    fun getViewModel() = viewModel

    /** Whether the switch shows on. */
    fun checkedState(): MutableLiveData<Boolean> = checked

    /** Whether the user may flip the switch. */
    fun toggleAvailableState(): MutableLiveData<Boolean> = toggleAvailable

    /** Whether the row shows a link to the system settings instead. */
    fun settingsLinkState(): MutableLiveData<Boolean> = settingsLink

    /** Whether the setting is on now. */
    abstract fun isEnabled(context: Context): Boolean

    /** The user flipped the switch to isChecked. */
    abstract fun onSwitchChanged(accountSettingsView: AccountSettingsView, isChecked: Boolean)

    /** Whether this device can get the push notifications this row is about; rows about other settings have none. */
    open fun isPushSupported(context: Context): Boolean = false

    /** Sets the switch from the setting's current state. */
    fun updateState(context: Context) {
        // Uses setValue, so it must run on the main thread. The view's switch listener ignores the
        // change because it matches the state.
        checked.value = isEnabled(context)
    }
}
