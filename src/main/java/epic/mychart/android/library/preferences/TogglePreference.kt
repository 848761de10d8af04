/*
 * Backs each on/off preference with stored state. isEnabled reads the current value for the key,
 * mostly from PreferenceStore or MyChartManager. applyToggle writes a new value and returns the
 * state the switch should show. isAvailable decides from the sign-in status or the component API
 * whether the switch can be used. For some keys the write also has side effects: broadcasts,
 * stopping health data syncing, or switching the WebView cache on or off. Keys this class does not
 * handle read and return false, and they count as available.
 */
package epic.mychart.android.library.preferences

import android.app.Activity
import android.content.Context
import android.widget.Toast
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI
import com.brivitra.patientengagement.core.mychartweb.cache.WebViewDeepCache
import epic.mychart.android.library.R
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.externalaccounts.shared.healthdata.HealthDataStore
import epic.mychart.android.library.general.FeatureFlags
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource
import epic.mychart.android.library.trackmyhealth.supportclasses.ExternalSourceKeys
import epic.mychart.android.library.utilities.DeviceSettingsStore
import epic.mychart.android.library.utilities.PreferenceStore

/**
 * Subclass of [BasePreference] that assigns keys to the class for each of the toggle preference options.
 */
class TogglePreference(
    key: MyChartPreference,
    resId: Int,
    subtitleResId: Int? = null,
    showInList: Boolean = true,
    isEnabled: Boolean = true,
    isAvailable: Boolean = true
) : BasePreference(key, resId, subtitleResId, showInList, isEnabled, isAvailable) {

    /**
     * Gets the current enabled state of this item.
     */
    fun isEnabled(): Boolean = when (key) {
        MyChartPreference.EnableScreenShots -> {
            MyChartManager.getMyChartManager().isScreenshotEnabledInternal
        }
        MyChartPreference.EnableCustomServer -> {
            MyChartManager.getMyChartManager().isCustomServerEnabled
        }
        MyChartPreference.SaveUsernameDisabled -> {
            MyChartManager.isSaveUsernameDisabled()
        }
        MyChartPreference.AllowAllLocales -> {
            PreferenceStore.getBoolean(MyChartManager.sPrefKeyAllowAllLocales)
        }
        MyChartPreference.EnableHealthDataDebugSwitch -> {
            PreferenceStore.getBoolean(MyChartManager.sPrefKeyHealthDataSyncingLogs)
        }
        MyChartPreference.EnableHealthConnectSwitch -> {
            // Health Connect and the WebView cache read as on when never stored, while legacy
            // authentication and mismatched-response logging read as off. Keys read with
            // getBoolean rely on that method's own default.
            PreferenceStore.getBooleanOrDefault(MyChartManager.sPrefKeyHealthConnect, true)
        }
        MyChartPreference.EnableWebViewCache -> {
            PreferenceStore.getBooleanOrDefault(MyChartManager.sPrefKeyEnableWebViewCacheKey, true)
        }
        MyChartPreference.EnableSiteWideThemeOverrides -> {
            MyChartManager.isSiteWideThemeOverridesEnabled()
        }
        MyChartPreference.AppReviewMode  -> {
            MyChartManager.isAppReviewModeEnabled()
        }
        MyChartPreference.DemoMode -> {
            MyChartManager.isDemoModeEnabled()
        }
        MyChartPreference.UseLegacyAuthentication -> {
            PreferenceStore.getBooleanOrDefault(MyChartManager.sPrefKeyUseLegacyAuthentication, false)
        }
        MyChartPreference.DisableLoggingOfMismatchedResponses -> {
            PreferenceStore.getBooleanOrDefault(MyChartManager.sPrefKeyDisableLoggingOfMismatchedResponses, false)
        }
        MyChartPreference.EnableSearch -> {
            PreferenceStore.getBoolean(MyChartManager.sPrefKeyEnableSearch)
        }
        else -> {
            // Non-toggle keys such as About always read as off.
            false
        }
    }

    /**
     * Applies [newValue] to this preference on the given [context] and returns the resulting state.
     */
    fun applyToggle(context: Context, newValue: Boolean): Boolean = when (key) {
        MyChartPreference.EnableScreenShots -> {
            // The screenshot setting is written only for an Activity context. With any other
            // context the write is skipped, and the unchanged current state is returned, so the
            // switch falls back to it.
            if (context is Activity) {
                val manager = MyChartManager.getMyChartManager()
                manager.setScreenshotEnabledInternal(context, newValue)
            }
            MyChartManager.getMyChartManager().isScreenshotEnabledInternal
        }
        MyChartPreference.EnableCustomServer -> {
            val manager = MyChartManager.getMyChartManager()
            manager.setCustomServerEnabled(context, newValue)
            // Returns the value read back from the manager rather than newValue. If the change
            // does not take hold, the switch therefore shows the real state.
            MyChartManager.getMyChartManager().isCustomServerEnabled
        }
        MyChartPreference.SaveUsernameDisabled -> {
            // putAndGetBoolean stores newValue, and this branch returns whatever boolean that call
            // hands back.
            PreferenceStore.putAndGetBoolean(MyChartManager.sPrefKeySaveUsernameDisabledSwitch, newValue)
        }
        MyChartPreference.AllowAllLocales -> {
            PreferenceStore.putAndGetBoolean(MyChartManager.sPrefKeyAllowAllLocales, newValue)
        }
        MyChartPreference.EnableHealthDataDebugSwitch -> {
            PreferenceStore.putAndGetBoolean(MyChartManager.sPrefKeyHealthDataSyncingLogs, newValue)
        }
        MyChartPreference.EnableHealthConnectSwitch -> {
            // Only switching off does cleanup; switching on just stores true below.
            if (!newValue) {
                // Turning Health Connect off clears the stored onboarding and snooze state.
                DeviceSettingsStore.remove("epic.mychart.android.library.healthlinks#ONBOARDING_COMPLETE")
                DeviceSettingsStore.remove("epic.mychart.android.library.healthlinks#SNOOZE_DATE")
                val healthDataStore = HealthDataStore(context)
                // Syncing stops and the source key is removed only when Health Connect is the
                // connected source. Any other connected source keeps syncing, and no toast is
                // shown.
                if (healthDataStore.getConnectedSource() == FlowsheetReadingExternalSource.HEALTH_CONNECT) {
                    healthDataStore.stopSyncing()
                    PreferenceStore.remove(
                        ExternalSourceKeys.getKey(FlowsheetReadingExternalSource.HEALTH_CONNECT)
                    )
                    Toast.makeText(
                        context,
                        R.string.wp_health_data_syncing_stopped_message,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            // The flag is stored after the cleanup, and newValue is returned unchanged, not read
            // back.
            PreferenceStore.putBoolean(MyChartManager.sPrefKeyHealthConnect, newValue)
            newValue
        }
        MyChartPreference.EnableWebViewCache -> {
            PreferenceStore.putBoolean(MyChartManager.sPrefKeyEnableWebViewCacheKey, newValue)
            // The stored flag and the live cache setting are updated together, so later isEnabled
            // reads match the cache's state.
            WebViewDeepCache.setEnabled(newValue)
            newValue
        }
        MyChartPreference.EnableSiteWideThemeOverrides -> {
            // Returns the value read back from MyChartManager, so the switch reflects what the
            // setter actually stored.
            MyChartManager.setSiteWideThemeOverridesEnabled(newValue)
            MyChartManager.isSiteWideThemeOverridesEnabled()
        }
        MyChartPreference.AppReviewMode -> {
            // The putAndGetBoolean result is discarded here. The broadcast is sent after the store
            // write, and newValue is returned directly.
            PreferenceStore.putAndGetBoolean(MyChartManager.sPrefKeyAppReviewMode, newValue)
            MyChartManager.broadcastAppReviewModeChanged(context)
            newValue
        }
        MyChartPreference.DemoMode -> {
            PreferenceStore.putAndGetBoolean(MyChartManager.sPrefKeyDemoMode, newValue)
            // Same order as app review mode: write first, then broadcast, then return newValue.
            MyChartManager.broadcastDemoModeChanged(context)
            newValue
        }
        MyChartPreference.UseLegacyAuthentication -> {
            PreferenceStore.putBoolean(MyChartManager.sPrefKeyUseLegacyAuthentication, newValue)
            newValue
        }
        MyChartPreference.DisableLoggingOfMismatchedResponses -> {
            PreferenceStore.putBoolean(MyChartManager.sPrefKeyDisableLoggingOfMismatchedResponses, newValue)
            newValue
        }
        MyChartPreference.EnableSearch -> {
            PreferenceStore.putAndGetBoolean(MyChartManager.sPrefKeyEnableSearch, newValue)
        }
        else -> {
            false
        }
    }

    /**
     * Returns a boolean indicating whether this preference is currently available.
     */
    fun isAvailable(): Boolean = when (key) {
        MyChartPreference.EnableHealthConnectSwitch -> {
            // For example, NOT_AUTHENTICATED and any partly authenticated status make the Health
            // Connect switch available, but FULLY_AUTHENTICATED does not. App review mode, below,
            // is available only when NOT_AUTHENTICATED.
            FeatureFlags.getAuthenticationStatus() != WPAPIAuthenticationStatus.FULLY_AUTHENTICATED
        }
        MyChartPreference.AppReviewMode -> {
            FeatureFlags.getAuthenticationStatus() == WPAPIAuthenticationStatus.NOT_AUTHENTICATED
        }
        MyChartPreference.UseLegacyAuthentication -> {
            val componentAPI: IApplicationComponentAPI? = getApplicationComponentAPI()
            // A null component API counts as unavailable, the same as one that is not yet
            // initialized.
            componentAPI?.isInitialized ?: false
        }
        MyChartPreference.DisableLoggingOfMismatchedResponses -> {
            // This switch is never available, although isEnabled and applyToggle still handle its
            // key.
            false
        }
        else -> { // Defaults to true
            true
        }
    }
}
