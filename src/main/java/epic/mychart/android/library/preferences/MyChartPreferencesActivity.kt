/*
 * Shows the preferences screen as a Compose Scaffold with a compact top bar above a list of
 * preference sections. onCreate first runs the base setup, re-applies the locale when nobody is
 * signed in, and then sets the content. The list comes from buildPreferences, which picks the full
 * or the basic section set depending on whether the application component API is present and
 * initialized. The bar title is the activity's title, and navigationButtonClickHandler() handles
 * its navigation button.
 */
package epic.mychart.android.library.preferences

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.ui.Modifier
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.compose.bar.CompactCoreTopBar
import com.brivitra.patientengagement.core.general.CoreActivity
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils
import epic.mychart.android.library.api.classes.WPAPIUserManager
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus
import epic.mychart.android.library.utilities.LocaleUtil

class MyChartPreferencesActivity : CoreActivity() {

    companion object {

        /**
         * Builds the list of preference sections: all sections when the application component API
         * is available and initialized, the basic sections otherwise.
         */
        private fun buildPreferences(): List<PreferenceSection> {
            // getComponentAPI can return null. Both a null API and an API that is not yet initialized fall
            // back to the basic sections.
            val applicationAPI: IApplicationComponentAPI? = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)
            return if (applicationAPI != null && applicationAPI.isInitialized) {
                 PreferenceCatalog.getAllSections()
            } else {
                PreferenceCatalog.getBasicSections()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // handleLocaleSwitch runs only before sign-in. CustomValuePreference makes the same call
        // after it stores a new locale override.
        if (WPAPIUserManager.getAuthenticationStatus() == WPAPIAuthenticationStatus.NOT_AUTHENTICATED) {
            LocaleUtil.handleLocaleSwitch(this)
        }

        // setContent runs after super.onCreate and the locale step, so the Compose tree is built
        // once both have finished.
        setContent {
            // start, top and end are passed as false here, while the list's modifier passes only
            // top as false and then adds the Scaffold's paddingValues. buildPreferences is called
            // inside the content lambda, so it runs again each time that lambda is composed.
            Scaffold(
                modifier = with(SystemBarsUtils) { Modifier.applySystemBars(start = false, top = false, end = false) },
                topBar = {
                    CompactCoreTopBar(
                        title = this@MyChartPreferencesActivity.title.toString(),
                        actions = { },
                        onNavigationButtonClicked = navigationButtonClickHandler()
                    )
                },
                content = { paddingValues ->
                    PreferencesList(
                        preferenceSections = buildPreferences(),
                        modifier = with(SystemBarsUtils) { Modifier.applySystemBars(top = false) }.padding(paddingValues)
                    )
                },
            )
        }
    }
}
