/*
 * Presents a signed-in user and a phonebook entry as an organization for restricted access. Name,
 * website, brand name and identifier come from the phonebook entry. Feature checks and allowed
 * hosts come from the user, and the theme comes from AuthThemeProvider. Branding images, custom
 * strings, the image path, onboarding and license queries are reported as unexpected calls and
 * answer with empty, false or null defaults. Both properties are mutable, so swapping the user or
 * entry changes every later answer.
 */
package com.brivitra.patientengagement.authentication.models

import android.content.Context
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2017
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2020
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2021
import com.brivitra.patientengagement.authentication.login.models.MyChartUser
import com.brivitra.patientengagement.authentication.utilities.AuthThemeProvider
import com.brivitra.patientengagement.core.images.IImageLoaderListener
import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.core.utilities.ErrorUtil

class RestrictedAccessOrganization(var user: MyChartUser, var phonebookEntry: IPEPhonebookEntry) : IPEOrganization {
    override fun getBrandHeader(context: Context, listener: IImageLoaderListener) {
        // The call is reported and the listener is never invoked, so callers waiting on an image
        // get no callback.
        ErrorUtil.reportUnexpectedCall()
    }

    override fun getBrandLogo(context: Context, listener: IImageLoaderListener, useDarkLogo: Boolean) {
        ErrorUtil.reportUnexpectedCall()
    }

    override fun shouldSuppressHomepageOnboarding(context: Context): Boolean {
        ErrorUtil.reportUnexpectedCall()
        // After the report, false is returned so the caller keeps going with default onboarding
        // behaviour.
        return false
    }

    override fun getOrganizationName(): String {
        // A null name from the phonebook entry becomes an empty string, so this never returns
        // null.
        return this.phonebookEntry.getOrganizationName() ?: ""
    }

    override fun getTheme(): IPETheme {
        return AuthThemeProvider.getCurrentTheme()
    }

    override fun getWebsiteName(): String? {
        return this.phonebookEntry.getWebsiteName()
    }

    override fun getCustomString(context: Context, customString: IPEOrganization.OrganizationCustomString): String {
        ErrorUtil.reportUnexpectedCall()
        return ""
    }

    override fun getCustomString(context: Context, customString: IPEOrganization.OrganizationCustomString, parameters: Map<String, String>): String {
        ErrorUtil.reportUnexpectedCall()
        return ""
    }

    override fun getBaseImageUrlPath(): String? {
        ErrorUtil.reportUnexpectedCall()
        return null
    }

    override fun isFeatureAvailable(supportedFeature: SupportedFeature): Boolean {
        // Each feature family is checked against the user's service set for its year, for example
        // HAPPY_TOGETHER against the 2017 set.
        return if (supportedFeature == SupportedFeature.HAPPY_TOGETHER) {
            this.user.available2017Features.contains(EpicServicesAvailable2017.HAPPY_TOGETHER)
        }
        else if (supportedFeature == SupportedFeature.COVID_STATUS) {
            this.user.available2020Features.contains(EpicServicesAvailable2020.COVID_STATUS)
        }
        else if (supportedFeature == SupportedFeature.PRELOGIN_COVID_STATUS || supportedFeature == SupportedFeature.COVID_VACCINE_RECONCILIATION || supportedFeature == SupportedFeature.COVID_STATUS_ALWAYS_ON || supportedFeature == SupportedFeature.COVID_TEST_RESULTS) {
            // valueOf looks up the feature by name, so each of these four must exist under the
            // same name in EpicServicesAvailable2021, or Kotlin throws IllegalArgumentException.
            this.user.available2021Features.contains(EpicServicesAvailable2021.valueOf(supportedFeature.name))
        }
        else {
            // Any feature not listed above is reported as unavailable, whatever the user's service
            // sets hold.
            false
        }
    }

    override fun getHasAcordexLicense(): Boolean {
        ErrorUtil.reportUnexpectedCall()
        return false
    }

    override fun getMyChartBrandName(): String {
        return this.phonebookEntry.getMyChartBrandName()
    }

    override fun getIdentifier(): String {
        return this.phonebookEntry.getOrgId()
    }

    fun getOrganizationAllowedHosts(): ArrayList<String> {
        // A fresh list is built from the user's hosts, so changes made by the caller do not reach
        // user.allowedHosts.
        return ArrayList<String>(this.user.allowedHosts)
    }

}
