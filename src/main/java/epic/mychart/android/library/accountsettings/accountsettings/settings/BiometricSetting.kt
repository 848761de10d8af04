/*
 * Represents the biometric sign-in option on the account settings screen, built on the shared
 * secondary-login setting. The option is offered only when features aren't restricted, biometrics
 * are allowed and the device can use them. It counts as active only when the device's stored
 * biometric data belongs to the signed-in user. Adding goes from the add dialog through
 * enableBiometric to startBiometricSetup, which shows the loading state and passes three callbacks
 * to BiometricSetupHelper. Each callback hides the loading state when it finishes. Removing
 * disables biometrics and then reads the switch state back from storage.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import com.brivitra.patientengagement.authentication.login.models.MyChartUser
import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI.SecondaryLoginMethod
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.utilities.AlertUtil
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsView
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsViewModel
import epic.mychart.android.library.accountsettings.BiometricSetupHelper
import epic.mychart.android.library.customactivities.MyChartActivity
import epic.mychart.android.library.customobjects.ErrorResponse
import epic.mychart.android.library.general.FeatureFlags
import epic.mychart.android.library.utilities.BiometricHelper
import epic.mychart.android.library.utilities.TextUtil
import epic.mychart.android.library.utilities.DeviceSettingsStore

class BiometricSetting(
    viewModel: AccountSettingsViewModel,
    context: Context
) : SecondaryLoginSetting(
    viewModel,
    context,
    context.getString(R.string.wp_account_settings_use_biometrics_title),
    null
) {
    /**
     * All three checks must pass, and && stops at the first one that fails, so biometric hardware
     * isn't queried when the view model restricts features.
     */
    override fun isSupported(context: Context): Boolean {
        return (!getViewModel().isFeatureRestricted()) &&
                BiometricHelper.isBiometricAllowed() &&
                BiometricUtils.isBiometricAvailable(context)
    }

    override fun usesPassword() = false

    override fun getSecondaryLoginMethod() = SecondaryLoginMethod.BIOMETRIC

    /**
     * All three stored facts must agree; for example, if biometrics are enabled and a device
     * secret exists, but the saved username belongs to a different account than the current user,
     * the option is reported as inactive.
     */
    override fun isSecondaryLoginActive(): Boolean {
        val username = DeviceSettingsStore.getSavedUsername()
        val isEnabled = DeviceSettingsStore.isBiometricEnabled()
        val hasDeviceSecret = DeviceSettingsStore.hasDeviceSecret()
        val user: MyChartUser? = FeatureFlags.getCurrentUser()
        val isOnSameAccount = TextUtil.stringsMatch(user?.username, username)

        return isOnSameAccount && isEnabled && hasDeviceSecret
    }

    companion object {
        /**
         * With no title this shows a plain message, otherwise a titled alert; if the view's
         * activity is not a MyChartActivity, nothing is shown.
         */
        private fun showBiometricAlert(view: AccountSettingsView, messageRid: Int, titleRid: Int?) {
            if (titleRid == null) {
                (view.activity as? MyChartActivity)?.showMessage(messageRid)
            } else {
                (view.activity as? MyChartActivity)?.showAlert(messageRid, titleRid, false)
            }
        }

        /**
         * This is the error callback from BiometricSetupHelper; it reports the error and then
         * clears the loading state that startBiometricSetup turned on.
         */
        private fun reportBiometricError(biometricSetting: BiometricSetting, view: AccountSettingsView) {
            showBiometricAlert(
                view,
                R.string.wp_generic_badbiometricsecurityerror_report,
                R.string.wp_generic_badsecurityerrortitle
            )
            biometricSetting.getViewModel().hideLoading()
        }

        /**
         * A null result shows the generic "add failed" message; a non-null ErrorResponse is shown
         * through showError instead. In both cases the loading state is cleared.
         */
        private fun onBiometricResult(biometricSetting: BiometricSetting, view: AccountSettingsView, result: ErrorResponse?) {
            if (result == null) {
                showBiometricAlert(view, R.string.wp_add_biometric_failed, null)
            } else {
                (view.activity as? MyChartActivity)?.showError(result, true)
            }
            biometricSetting.getViewModel().hideLoading()
        }

        /**
         * Reloading the view model puts the switch back to the stored state after the user
         * cancels, before the loading state is cleared.
         */
        private fun onBiometricCanceled(biometricSetting: BiometricSetting, view: AccountSettingsView) {
            biometricSetting.getViewModel().reload(view.requireContext())
            biometricSetting.getViewModel().hideLoading()
        }
    }

    override fun showRemoveDialog(accountSettingsView: AccountSettingsView) {
        val title = accountSettingsView.requireContext().getString(R.string.wp_biometric_remove_title)
        val body = accountSettingsView.requireContext().getString(R.string.wp_biometric_remove_message)
        // The dialog is only shown further down if the view still has an activity with a fragment
        // manager; otherwise the call silently does nothing.
        val dialog = AlertUtil.makeAlertDialog(accountSettingsView.requireActivity(), ContextProvider.getTheme(), title, body, true)
        dialog.setPositiveButton(accountSettingsView.requireContext().getString(R.string.wp_biometric_remove_messageposbutton))
        { _, _ ->
            BiometricHelper.disableBiometric(accountSettingsView.requireContext())
            // The checked state is read back from storage instead of being set to false, so the
            // switch shows whatever disableBiometric actually left behind.
            checkedState().value = isSecondaryLoginActive()
        }
        dialog.setNegativeButton(accountSettingsView.requireContext().getString(R.string.wp_biometric_remove_messagenegbutton), null)

        accountSettingsView.activity?.supportFragmentManager?.let { manager ->
            dialog.show(manager, null)
        }
    }

    /**
     * The positive button starts the setup; the negative button has a null listener, so it only
     * closes the dialog.
     */
    override fun showAddDialog(accountSettingsView: AccountSettingsView) {
        val title = accountSettingsView.requireContext().getString(R.string.wp_biometric_add_title)
        val body = accountSettingsView.requireContext().getString(R.string.wp_biometric_add_message)
        val dialog = AlertUtil.makeAlertDialog(accountSettingsView.requireActivity(), ContextProvider.getTheme(), title, body, true)
        dialog.setPositiveButton(accountSettingsView.requireContext().getString(R.string.wp_biometric_new_title))
        { _, _ ->
            enableBiometric(accountSettingsView)
        }
        dialog.setNegativeButton(accountSettingsView.requireContext().getString(R.string.wp_biometric_add_messagenegbutton), null)

        accountSettingsView.activity?.supportFragmentManager?.let { manager ->
            dialog.show(manager, null)
        }
    }

    override fun enableBiometric(accountSettingsView: AccountSettingsView) {
        startBiometricSetup(accountSettingsView)
    }

    private fun startBiometricSetup(accountSettingsView: AccountSettingsView) {
        // The loading state turned on here is cleared only by the three callbacks below, so any
        // new outcome path must also call hideLoading.
        getViewModel().showLoading()
        BiometricSetupHelper.startSetup(
            accountSettingsView.requireContext(),
            { reportBiometricError(this, accountSettingsView) },
            { result -> onBiometricResult(this, accountSettingsView, result) },
            { onBiometricCanceled(this, accountSettingsView) }
        )
    }
}
