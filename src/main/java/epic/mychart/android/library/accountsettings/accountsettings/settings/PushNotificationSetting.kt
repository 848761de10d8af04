/*
 * Manages the push notification switch on the account settings screen. Push counts as enabled only
 * when system notifications are on and the stored device is registered for push. Turning it on
 * asks for notification permission, registers the device or opens the system notification
 * settings. Turning it off depends on whether the app is self-submitted and on the OS version. The
 * awaitingSettingsReturn flag is set before the settings screen opens and is checked in onResume,
 * so the device gets registered once the user comes back with notifications enabled. Register and
 * update results reload the view model, clear the loading state and are sent out as a local status
 * broadcast.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI
import com.brivitra.patientengagement.core.permissions.PermissionGroup
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.Device
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsView
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsViewModel
import epic.mychart.android.library.accountsettings.AccountSettingsHelper
import epic.mychart.android.library.customactivities.MyChartActivity
import epic.mychart.android.library.customobjects.ErrorResponse
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.dialogs.DialogHelper
import epic.mychart.android.library.utilities.PermissionUtil
import epic.mychart.android.library.utilities.PushNotificationUtil
import epic.mychart.android.library.utilities.DeviceSettingsStore
import epic.mychart.android.library.utilities.NotificationStatusHelper

/**
 * Suppresses lint's InlinedApi warning for the platform constants used below, such as the app
 * notification settings action.
 */
@SuppressLint("InlinedApi")
class PushNotificationSetting(
    viewModel: AccountSettingsViewModel,
    context: Context
) : AccountSettingsItem(
    viewModel,
    context,
    title = context.getString(R.string.wp_account_settings_push_notification_title),
    secondaryText = context.getString(R.string.wp_account_settings_push_notification_description)
) {
    companion object {
        /**
         * A restricted view model always gives false; a null view model skips that check. Both
         * conditions must hold: for example, notifications are allowed but no stored device exists
         * gives false.
         */
        fun isPushEnabled(context: Context, viewModel: AccountSettingsViewModel?): Boolean {
            if (viewModel != null && viewModel.isFeatureRestricted()) return false
            val device = DeviceSettingsStore.getDevice()
            val pnIsOn = NotificationManagerCompat.from(context).areNotificationsEnabled()
            val dataInSync = device != null && PushNotificationUtil.isDeviceRegistered(device)

            return pnIsOn && dataInSync
        }
    }

    // Set when the system notification settings were opened while push was off
    private var awaitingSettingsReturn = false

    /**
     * The toggle can be used only in self-submitted apps; in any other app a settings link is
     * shown instead, always the opposite of the toggle. The !! works because the line above has
     * just set the value.
     */
    init {
        checkedState().value = isPushEnabled(context, viewModel)
        toggleAvailableState().value = MyChartManager.isSelfSubmittedApp()
        settingsLinkState().value = !(toggleAvailableState().value!!)
    }

    /**
     * The new push status goes out as a boolean extra through BroadcastManager's local broadcast.
     */
    private fun sendPushStatusBroadcast(context: Context, result: Boolean) {
        val broadcastIntent = Intent("epic.mychart.android.library.broadcast.RegistrationIntentService#ACTION_PUSH_NOTIFICATION_STATUS_CHANGED").apply {
            putExtra("epic.mychart.android.library.broadcast.RegistrationIntentService#ACTION_PUSH_NOTIFICATION_STATUS_CHANGED_RESULT", result)
        }
        BroadcastManager.sendLocalBroadcast(context, broadcastIntent)
    }

    /**
     * If notifications are already allowed, the device is registered. If the notification
     * permission group lists no permissions, the only path is the settings screen. Otherwise a
     * runtime request is made.
     */
    private fun requestNotificationPermission(accountSettingsView: AccountSettingsView) {
        val context = accountSettingsView.requireContext()
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            registerPushNotifications(context)
        } else if (PermissionGroup.NOTIFICATION.permissions.isEmpty()) {
            openNotificationSettings(accountSettingsView.context)
        } else {
            val callback = object : PermissionUtil.PermissionCallback {
                // After a grant this method runs again, so the areNotificationsEnabled check is
                // repeated instead of assuming success. All other outcomes open the settings
                // screen.
                override fun onGranted() {
                    requestNotificationPermission(accountSettingsView)
                }

                override fun onDeniedPermanently() {
                    openNotificationSettings(accountSettingsView.context)
                }

                override fun onDenied() {
                    openNotificationSettings(accountSettingsView.context)
                }

                override fun onCanceled() {
                    openNotificationSettings(accountSettingsView.context)
                }
            }
            PermissionUtil.requestPermission(
                accountSettingsView.activity as? MyChartActivity,
                PermissionGroup.NOTIFICATION,
                callback
            )
        }
    }

    /**
     * Self-submitted apps turn push off on the server. Other apps can only send the user to the
     * system settings, with a confirmation dialog first on Android R (API 30) and newer.
     */
    private fun turnOffPushNotifications(context: Context) {
        if (MyChartManager.isSelfSubmittedApp()) {
            disablePushNotifications(context)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            showTurnOffDialog(context)
        } else {
            openNotificationSettings(context)
        }
    }

    /**
     * Exits early for non-self-submitted apps and when the status is already OFF, so repeated
     * calls send no update. The status is set to OFF before the server call and set back to ON on
     * failure or error.
     */
    private fun disablePushNotifications(context: Context) {
        if (!MyChartManager.isSelfSubmittedApp()) return
        val device = DeviceSettingsStore.getDevice()
        if (device.getPnStatus() == Device.PnStatus.OFF) return
        DeviceSettingsStore.setPushStatus(Device.PnStatus.OFF)

        getViewModel().showLoading()
        AccountSettingsHelper.updateDevice(device, false, object : AccountSettingsHelper.UpdateDeviceCallback {
            override fun onFailure(info: ErrorResponse) {
                getViewModel().hideLoading()
                DeviceSettingsStore.setPushStatus(Device.PnStatus.ON)
                NotificationStatusHelper.notifyFailure(context)
            }

            override fun onError() {
                getViewModel().hideLoading()
                DeviceSettingsStore.setPushStatus(Device.PnStatus.ON)
                NotificationStatusHelper.notifyFailure(context)
            }

            // Only the success path broadcasts the new status of false; failures call
            // NotificationStatusHelper instead.
            override fun onSuccess() {
                getViewModel().reload(context)
                getViewModel().hideLoading()
                sendPushStatusBroadcast(context, false)
            }
        })
    }

    /**
     * An already registered device only gets the true broadcast again. Otherwise the status is set
     * to ON first. Then a missing push token or registration ID leads to a full registerDevice,
     * and anything else to an updateDevice of the existing record.
     */
    private fun registerPushNotifications(context: Context) {
        val device = DeviceSettingsStore.getDevice()
        if (device != null && PushNotificationUtil.isDeviceRegistered(device)) {
             sendPushStatusBroadcast(context, true)
        } else {
            DeviceSettingsStore.setPushStatus(Device.PnStatus.ON)
            getViewModel().showLoading()
            if (device.getPushToken().isNullOrEmpty() || device.getRegistrationId().isNullOrEmpty()) {
                // This callback clears the loading state, refreshes the stored device and reloads
                // the view model; it sends no status broadcast itself.
                AccountSettingsHelper.registerDevice(context, false) {
                    getViewModel().hideLoading()
                    DeviceSettingsStore.refreshDevice()
                    getViewModel().reload(context)
                }
            } else {
                AccountSettingsHelper.updateDevice(device, false, object : AccountSettingsHelper.UpdateDeviceCallback {
                    // On failure or error the stored device is refreshed and the failure is
                    // reported. The view model is not reloaded, and no broadcast is sent.
                    override fun onFailure(info: ErrorResponse) {
                        getViewModel().hideLoading()
                        DeviceSettingsStore.refreshDevice()
                        NotificationStatusHelper.notifyFailure(context)
                    }

                    override fun onError() {
                        getViewModel().hideLoading()
                        DeviceSettingsStore.refreshDevice()
                        NotificationStatusHelper.notifyFailure(context)
                    }

                    override fun onSuccess() {
                        getViewModel().reload(context)
                        getViewModel().hideLoading()
                        sendPushStatusBroadcast(context, true)
                    }
                })
            }
        }
    }

    /**
     * The title is empty and the message includes the app name. Only the positive button does
     * anything: it opens the notification settings. Cancel and dismiss are no-ops.
     */
    private fun showTurnOffDialog(context: Context) {
        DialogHelper.showConfirmDialog(
            context,
            "",
            context.getString(R.string.wp_pn_turn_off_message, context.getString(R.string.app_name)),
            context.getString(R.string.wp_pn_go_to_settings_button),
            context.getString(R.string.wp_generic_cancel),
            object : DialogHelper.DialogButtonListener {
                override fun onNegativeClick(dialog: DialogInterface, which: Int) { }
                override fun onPositiveClick(dialog: DialogInterface, which: Int) {
                    openNotificationSettings(context)
                }
                override fun onDismiss(dialog: DialogInterface) { }
            }
        )
    }

    /**
     * A missing extra is read as false. A false result sets the stored status to OFF, but only in
     * self-submitted apps. In every case the view model reloads, the loading state is cleared and
     * the result is broadcast.
     */
    fun onRegistrationResult(context: Context, intent: Intent) {
        val result = intent.getBooleanExtra("RegistrationIntentService#EXTRA_PUSH_NOTIFICATION_REGISTRATION_RESULT", false)
        if (!result && MyChartManager.isSelfSubmittedApp()) {
            DeviceSettingsStore.setPushStatus(Device.PnStatus.OFF)
        }
        getViewModel().reload(context)
        getViewModel().hideLoading()
        sendPushStatusBroadcast(context, result)
    }

    /**
     * The state is updated first so the switch shows any change made in the system settings. The
     * flag is cleared before registering so that a later resume doesn't register again.
     */
    fun onResume(context: Context) {
        updateState(context)
        if (awaitingSettingsReturn && NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            awaitingSettingsReturn = false
            registerPushNotifications(context)
        }
    }

    /**
     * A null context is ignored. The flag is set only while push is off, so coming back from the
     * settings screen registers the device only when the user went there to turn push on.
     */
    fun openNotificationSettings(context: Context?) {
        if (context == null) return
        if (!isEnabled(context)) {
            awaitingSettingsReturn = true
        }
        val intent = createNotificationSettingsIntent(context)
        context.startActivity(intent)
    }

    private fun createNotificationSettingsIntent(context: Context): Intent {
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        // Settings.EXTRA_APP_PACKAGE opens the screen for this app.
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it.
        intent
            .addFlags(FLAG_ACTIVITY_NEW_TASK)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)

        return intent
    }

    override fun isPushSupported(context: Context): Boolean {
        return AccountSettingsHelper.isPushAvailable()
    }

    /**
     * The switch acts only when it disagrees with the current state: turning it on while push is
     * already enabled, or off while push is disabled, does nothing. The home page overlay is
     * requested after every change, and is skipped if no home page component API is available.
     */
    override fun onSwitchChanged(accountSettingsView: AccountSettingsView, isChecked: Boolean) {
        if (isChecked) {
            if (!isEnabled(accountSettingsView.requireContext())) {
                requestNotificationPermission(accountSettingsView)
            }
        } else {
            if (isEnabled(accountSettingsView.requireContext())) {
                turnOffPushNotifications(accountSettingsView.requireContext())
            }
        }

        val homePageComponentAPI = ComponentAPIProvider.getInstance()
            .getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI::class.java)
        homePageComponentAPI?.showHomePageOverlay(accountSettingsView.requireContext())
    }

    /**
     * Passing the view model means a restricted account always shows push as disabled here.
     */
    override fun isEnabled(context: Context): Boolean {
        return isPushEnabled(context, getViewModel())
    }
}
