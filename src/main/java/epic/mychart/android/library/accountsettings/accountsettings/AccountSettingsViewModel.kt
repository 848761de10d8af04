/*
 * Holds the screen's rows and loading flag as LiveData that the view observes. reload builds new
 * biometric and push items on every call and keeps only those the device supports. All values are
 * set with setValue, so these methods must run on the main thread.
 */
package epic.mychart.android.library.accountsettings.accountsettings

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import epic.mychart.android.library.accountsettings.accountsettings.settings.AccountSettingsItem
import epic.mychart.android.library.accountsettings.accountsettings.settings.BiometricSetting
import epic.mychart.android.library.accountsettings.accountsettings.settings.PushNotificationSetting
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus
import epic.mychart.android.library.general.FeatureFlags

/**
 * The rows of the account settings screen and its loading spinner.
 */
class AccountSettingsViewModel : ViewModel() {
    /**
     * Starts empty, so the screen shows no rows until reload runs.
     */
    val rows = MutableLiveData<List<AccountSettingsItem>>(emptyList())
    val loading = MutableLiveData(false)

    /** Device settings belong to a fully signed-in user; without one they are not offered. */
    fun isFeatureRestricted(): Boolean =
        FeatureFlags.getAuthenticationStatus() != WPAPIAuthenticationStatus.FULLY_AUTHENTICATED

    fun showLoading() {
        loading.value = true
    }

    fun hideLoading() {
        loading.value = false
    }

    /** Rebuilds the rows from the stored settings, keeping those this device supports. */
    fun reload(context: Context) {
        val biometric = BiometricSetting(this, context)
        val push = PushNotificationSetting(this, context)
        // Rows keep this order, biometric then push. For example, on a device without biometric
        // support only the push row is left.
        rows.value = listOfNotNull(biometric.takeIf { it.isSupported(context) }, push.takeIf { it.isPushSupported(context) })
    }
}
