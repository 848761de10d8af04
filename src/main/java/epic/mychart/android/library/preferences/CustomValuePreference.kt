package epic.mychart.android.library.preferences

import android.content.Context
import com.brivitra.patientengagement.core.locales.PELocale
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.utilities.LocaleUtil
import epic.mychart.android.library.utilities.PreferenceStore

/**
 * Subclass of [BasePreference] that assigns keys to the class for each of the custom value preference options.
 */
class CustomValuePreference(
    key: MyChartPreference,
    resId: Int,
    subtitleResId: Int? = null,
    showInList: Boolean = true,
    isEnabled: Boolean = true,
    isAvailable: Boolean = true
) : BasePreference(key, resId, subtitleResId, showInList, isEnabled, isAvailable) {

    /**
     * Gets the current custom value of the preference.  This UI represents this field as just a String.
     */
    fun getCustomValue(): String = when(key) {
        MyChartPreference.CustomServerAddress -> {
            val manager = MyChartManager.getMyChartManager()
            // Throws NullPointerException if no custom server URL has been set.
            manager.customServerUrlValue!!
        }
        MyChartPreference.CustomLocale -> {
            // Throws NullPointerException if the custom locale key has never been stored.
            PreferenceStore.getString("wp_key_preferences_custom_locale")!!
        }
        else -> {
            ""
        }
    }

    /**
     * Sets the custom value of the preference and returns the value as it has been set by taking the given
     * [updateValue] and trying to apply it.
     */
    fun applyCustomValue(context: Context, updateValue: String): String = when(key) {
        MyChartPreference.CustomServerAddress -> {
            val myChartManager = MyChartManager.getMyChartManager()
            val previousValue = myChartManager.customServerUrlValue
            // The new URL is stored even while the custom server is disabled. Change broadcasts
            // are only sent when it is enabled.
            myChartManager.customServerUrlValue = updateValue
            if (myChartManager.isCustomServerEnabled) {
                // A value that differs only in letter case from the previous one sends no
                // broadcast.
                if (updateValue.equals(previousValue, ignoreCase = true)) {
                    myChartManager.customServerUrlValue
                } else {
                    val previousServerType = WebServer.getCustomServerTypeForUrl(previousValue)
                    val currentCustomServerType = WebServer.getCustomServerTypeForUrl(updateValue)

                    if (previousServerType == currentCustomServerType) {
                        // Within the same server type, only a phonebook URL change is broadcast.
                        // Other same-type changes send nothing.
                        if (previousServerType == WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK) {
                            MyChartManager.broadcastInternalPhonebookChanged(context)
                        }
                        myChartManager.customServerUrlValue
                    } else {
                        // Switching to or from the internal phonebook refreshes the phonebook; any other type change refreshes the custom server status.
                        if (previousServerType == WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK || currentCustomServerType == WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK) {
                            MyChartManager.broadcastInternalPhonebookChanged(context)
                        } else {
                            MyChartManager.broadcastCustomServerStatusChanged(context)
                        }
                        myChartManager.customServerUrlValue!!
                    }
                }
            } else {
                myChartManager.customServerUrlValue
            }
        }
        MyChartPreference.CustomLocale -> {
            PreferenceStore.putString("wp_key_preferences_custom_locale", updateValue)
            // The raw text is what gets stored, so getCustomValue returns "zz-epic" as typed. Only
            // the parsed locale uses the mapped name.
            val bcp47ConformantLocaleName = if (updateValue.equals("zz-epic", true)) "mn-MN" else updateValue
            val newLocale = PELocale.fromString(bcp47ConformantLocaleName)
            LocaleUtil.setCurrentLocaleOverride(newLocale)
            // Force locale refresh
            LocaleUtil.handleLocaleSwitch(context)
            // Returns the value read back from the store, not updateValue itself.
            PreferenceStore.getString("wp_key_preferences_custom_locale")!!
        }
        else -> {
            ""
        }
    }

}
