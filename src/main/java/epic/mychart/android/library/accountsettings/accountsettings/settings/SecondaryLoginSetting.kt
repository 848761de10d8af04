/*
 * The base of rows for password-free login methods. init seeds the checked state from whether the
 * method is set up. A flip is compared with that live state and sent to the add or the remove
 * dialog, which subclasses supply along with enableBiometric. isEnabled is the same check, so
 * updateState reflects the current setup.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI.SecondaryLoginMethod
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsView
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsViewModel

/**
 * A row that turns a way of logging in without the password on or off. Turning it on or off asks
 * the user first, through the row's dialogs.
 */
abstract class SecondaryLoginSetting(
    viewModel: AccountSettingsViewModel,
    context: Context,
    title: String,
    secondaryText: String?
) : AccountSettingsItem(viewModel, context, title, secondaryText) {

    init {
        // This runs in the base class before a subclass's own properties are initialized, so
        // isSecondaryLoginActive must not depend on them.
        checkedState().value = isSecondaryLoginActive()
    }

    /** Whether the row is offered on this device for this user. */
    abstract fun isSupported(context: Context): Boolean

    abstract fun usesPassword(): Boolean

    abstract fun getSecondaryLoginMethod(): SecondaryLoginMethod

    /** Whether this login method is set up for the signed-in user. */
    abstract fun isSecondaryLoginActive(): Boolean

    abstract fun showRemoveDialog(accountSettingsView: AccountSettingsView)

    abstract fun showAddDialog(accountSettingsView: AccountSettingsView)

    /** Sets the login method up, once the user agreed. */
    abstract fun enableBiometric(accountSettingsView: AccountSettingsView)

    override fun isEnabled(context: Context) = isSecondaryLoginActive()

    /** Asks before turning on or off; a switch that already matches the state does nothing. */
    override fun onSwitchChanged(accountSettingsView: AccountSettingsView, isChecked: Boolean) {
        // The flip is compared with the live setup, not with the switch. For example, turning on
        // an already active method shows no dialog.
        if (isChecked == isSecondaryLoginActive()) return
        if (isChecked) showAddDialog(accountSettingsView) else showRemoveDialog(accountSettingsView)
    }
}
