package epic.mychart.android.library.welcomewizard

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.brivitra.patientengagement.authentication.login.fragments.LoginFragment
import com.brivitra.patientengagement.authentication.login.models.LoginWorkflowData
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI
import com.brivitra.patientengagement.core.component.util.getMyChartRefComponentAPI
import com.brivitra.patientengagement.core.model.PEOrganizationInfo
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.MyChartOrgToOrgJumpManager
import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.GsonUtil
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.google.gson.annotations.SerializedName
import com.google.gson.JsonSyntaxException
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.general.FeatureFlags
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.utilities.CommunityUtil

/**
 * This drives the welcome wizard web view. Org and jump state received through page titles is kept
 * until the view closes and then acted on.
 */
class WelcomeWizardWebViewFragmentManager : MyChartWebViewFragmentManager() {
    private var authCode: String = ""
    private var centralOrgId: String = ""
    private var customerOrgId: String = ""
    private var jumpURL: String = ""
    private var phonebookRequested: Boolean = false

    companion object {
        // Whether the next load of the MyChart Central MO page should be forcibly failed
        private var forceMoLoadFailure = false

        /**
         * Returns an Intent which launches the welcome wizard.
         *
         * @param context The context to use when launching the MyChartWebViewFragment Intent.
         * @param forceMyCCMoLoadFailure If true, the next load of the MyChart Central MO page is forcibly failed.
         * @param phonebook List of phonebook entries passed along to the web view.
         */
        @JvmStatic
        fun createIntent(context: Context, forceMyCCMoLoadFailure: Boolean, phonebook: List<IPEPhonebookEntry>?): Intent {
            // Build MyChartWebArgs
            val userContext: UserContext? =
                ContextProvider.getInstance()
                    .getUserContext(
                        ContextProvider.getInstance().getCurrentContext()!!.organization!!,
                        ContextProvider.getInstance().getCurrentContext()!!.users!![0]
                    )
            // The patient context may be null. It is passed on as is.
            val patientContext: PatientContext? =
                ContextProvider.getInstance().getPatientContext(
                    WebServer.current,
                    FeatureFlags.getCurrentUser(),
                    FeatureFlags.getCurrentUser()?.patient
                )
            // This throws if there is no organization context, no user at index 0, or no user
            // context for them.
            val myChartWebArgs = MyChartWebArgs(
                userContext!!,
                patientContext, "welcomewizard", phonebook, PEOrganizationInfo()
            )

            // Build the MyChartWebViewFragment using our args
            val wizardFragment = MyChartWebViewFragment.newInstance(
                myChartWebArgs,
                WelcomeWizardWebViewFragmentManager(),
                "",
                MyChartWebViewFragment.ButtonStyle.CLOSE,
                true
            )

            // Set whether or not to forcibly fail the load of the MyChart Central MO page.
            forceMoLoadFailure = forceMyCCMoLoadFailure
            // The flag is stored either way. The home page is told only when the failure is
            // forced.
            if (forceMyCCMoLoadFailure) {
                BroadcastManager.sendBroadcast(
                    context,
                    "com.brivitra.patientengagement.homepage.broadcast.HomePageComponentAPI#ACTION_SHOULD_FORCE_MYCC_MO_LOAD_FAILURE"
                )
            }

            // Wrap the fragment in a Component Activity
            return ComponentActivity.makeIntent(
                context,
                wizardFragment
            )
        }

        /**
         * The script result is not used. This is a no-op callback for evaluateScript.
         */
        private fun ignoreBrandedResponse(s: String?) {}

        private fun checkBrandedApp(fragment: MyChartWebViewFragment) {
            // The script calls the handler only if the page defines it, so pages without the
            // integration are unaffected.
            fragment.evaluateScript("if (window.EpicPx && window.EpicPx.MobileIntegration && window.EpicPx.MobileIntegration.onIsBrandedAppResponse) { window.EpicPx.MobileIntegration.onIsBrandedAppResponse(true) }"
            ) { ignoreBrandedResponse(it) }
        }

        private fun ignoreCustomerPhonebookResponse(s: String?) {}

        private fun checkCustomerPhonebook(fragment: MyChartWebViewFragment) {
            fragment.evaluateScript("if(window.EpicPx && window.EpicPx.MobileIntegration && window.EpicPx.MobileIntegration.onIsCustomerPhonebookResponse) { window.EpicPx.MobileIntegration.onIsCustomerPhonebookResponse(true) }"
            ) { ignoreCustomerPhonebookResponse(it) }
        }

        /**
         * Perform the second half of logging into an organization through org jump using an oAuth authorization code or through the login screen
         *
         * @param authCode oAuth authorization code used to authorize the user on an organization after org jump.
         * @param componentAPI Application component api.
         * @param context that the broadcast is sent from.
         * @param orgId organization id to jump to
         * @param phonebookData List of phonebook entries
         */
        private fun jumpToOrg(authCode: String, componentAPI: IApplicationComponentAPI, context: Context, orgId: String?, phonebookData: List<IPEPhonebookEntry>?) {
            // A null phonebook means nothing can be matched, so there is no jump or login.
            if (phonebookData == null) return
            var orgInfo: IPEPhonebookEntry? = null
            for (org in phonebookData) {
                if (org.getIdentifier() == orgId) {
                    orgInfo = org
                    break
                }
            }
            // The phonebook entry is matched on getIdentifier(), but the jump and the login use
            // its orgId. With no matching entry or a null orgId, nothing happens.
            val orgRuid:String = orgInfo?.orgId ?: return
            if (!orgRuid.isBlank()) {
                // If there is an auth code, we can launch org jump to log in
                if (authCode.isBlank().not()) {
                    componentAPI.prepareForOrgJump(context)
                    MyChartOrgToOrgJumpManager.startOrgJump("epichttp://tokenlogin?oauthtoken=$authCode&orgid=$orgRuid")
                }
                // If there was an org but not an auth code, we'll launch the login workflow
                else {
                    // Login starts only in the logout callback, so the new workflow never runs
                    // alongside the old session.
                    componentAPI.logout(context) { launchLogin(context, orgRuid) }
                }
            }
        }

        private fun launchLogin(context: Context, orgId: String) {
            val loginData = LoginWorkflowData(
                orgId,
                LoginWorkflowData.Workflow.Standard
            )
            LoginFragment.launchLoginWorkflow(context, loginData)
        }
    }

    /**
     * The wizard can always be closed by the user.
     */
    override fun canClose(): Boolean {
        return true
    }

    private fun resolveOrgJump(
        fragment: MyChartWebViewFragment,
        context: Context?,
        authCode: String,
        orgId: String,
        jumpURL: String,
    ) {
        // Without either component API or a context, the org jump is skipped silently.
        val componentsAPI = getMyChartRefComponentAPI() ?: return
        val applicationAPI = getApplicationComponentAPI() ?: return

        if (context == null) return
        when {
            // Nothing to do without an organization, unless there is a jump link to open while locked.
            orgId.isEmpty() && (!applicationAPI.isLocked() || jumpURL.isEmpty()) -> return
            // The session is logged out when the app resumes after the external link.
            applicationAPI.isLocked() -> {
                fragment.launchExternalApp(Uri.parse(jumpURL), true)
                MyChartManager.logoutOnResume()
            }
            else -> componentsAPI.fetchWebServiceData(context) { phonebookData ->
                jumpToOrg(
                    authCode,
                    applicationAPI,
                    context,
                    orgId,
                    phonebookData
                )
            }
        }
    }

    override fun onTitleChanged(fragment: MyChartWebViewFragment, title: String?) {
        super.onTitleChanged(fragment, title)

        // Both sides are lowercased, so any casing of the title matches.
        if ("myccH2GLinkCreated".lowercase() == title?.lowercase()) {
            // The link has been created, so stop forcing the MO page load to fail.
            forceMoLoadFailure = false
            val context = fragment.requireContext()
            BroadcastManager.sendBroadcast(
                context,
                "com.brivitra.patientengagement.homepage.broadcast.HomePageComponentAPI#ACTION_MYCC_H2G_LINK_CREATED"
            )
            return
        }

        if (WebServer.current?.isFeatureAvailable(SupportedFeature.MYCHART_CENTRAL) != true) {
            // This answers only once per manager instance, and only on servers without
            // MYCHART_CENTRAL. A branded app reports branding instead of the customer phonebook.
            if (title?.lowercase().equals("isCustomerPhonebookRequest".lowercase()) && !phonebookRequested) {
                phonebookRequested = true // Only handle the request once
                if (MyChartManager.isBrandedApp()) {
                    // The script is evaluated on the UI thread, so it is posted there from this
                    // callback.
                    fragment.activity?.runOnUiThread { checkBrandedApp(fragment) }
                } else {
                    fragment.activity?.runOnUiThread { checkCustomerPhonebook(fragment) }
                }
                return
            }
        }

        try {
            // The page sends its state through the title as JSON. Titles that do not parse as
            // WelcomeWizardState end in the catch below, and empty ones in the return, and are
            // ignored, so the fields keep their earlier values.
            val state: WelcomeWizardState = GsonUtil.getGson().fromJson(
                title,
                WelcomeWizardState::class.java
            ) ?: return
            authCode = state.authCode
            centralOrgId = state.centralOrgId
            customerOrgId = state.customerOrgId
            jumpURL = state.jumpURL

            // Close the webview unless only a jump URL was received.
            if (centralOrgId.isNotEmpty() || customerOrgId.isNotEmpty() || jumpURL.isEmpty()) {
                fragment.closeOrFinish()
            }
        } catch (e: JsonSyntaxException) {
            // Ignore non-WelcomeWizard messages
        }
    }

    /**
     * These two pages return false so they open outside the web view. Any other URL loads here
     * only if it is a community URL.
     */
    override fun shouldLoadInWebView(url: Uri?): Boolean {
        val urlString = url.toString()
        // These Epic pages should open in a browser.
        when (urlString) {
            "https://www.brivitra.com/privacypolicies/?privacy-policy=epic-privacy-policy",
            "https://www.brivitra.com/epic/page/mychart-central-sms-terms-and-conditions/" -> return false
        }
        // Determine if the url is a community url.
        return CommunityUtil.isCommunityUrl(urlString)
    }

    override fun shouldOverrideUrlLoading(fragment: MyChartWebViewFragment, url: Uri?, isExternalBrowserUrl: Boolean): Boolean {
        if (!isExternalBrowserUrl && url != null) {
            if (isWelcomeWizardUrl(url)) {
                fragment.closeOrFinish()
                return true
            }
            else if (url.lastPathSegment.equals("bye.asp", ignoreCase = true)) {
                val postLogoutModeParam = url.getQueryParameter("postlogoutmode")
                val postLoginModeParam = url.getQueryParameter("postloginmode")
                // A bye.asp with neither mode parameter ends the wizard. If either parameter is
                // present, the default handling runs instead.
                if (postLogoutModeParam.isNullOrEmpty() && postLoginModeParam.isNullOrEmpty()) {
                    fragment.closeOrFinish()
                    return true
                }
            }
        }
        return super.shouldOverrideUrlLoading(fragment, url, isExternalBrowserUrl)
    }

    override fun onClose(fragment: MyChartWebViewFragment) {
        // The central org id wins. With centralOrgId "" and customerOrgId "X", orgId is "X".
        val orgId = centralOrgId.ifEmpty { customerOrgId }

        // This runs before the close handling so it uses the state the last wizard title left in
        // the fields.
        resolveOrgJump(fragment, fragment.context, authCode, orgId, jumpURL)
        super.onClose(fragment)

        // forceMoLoadFailure is shared by every instance. createIntent sets it, and a
        // "myccH2GLinkCreated" title clears it. While it is set, the close skips the reload and
        // the full-feature access refresh.
        if (forceMoLoadFailure) {
            super.closeWithoutReload(fragment)
        }
        else {
            val componentAPI = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI::class.java)
            val applicationAPI = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)
            val context = applicationAPI?.getAppContext()
            componentAPI?.getFullFeatureAccessInformation(context, null)
        }
    }

    private fun isWelcomeWizardUrl(url: Uri): Boolean {
        val lastPath = url.lastPathSegment

        return when {
            StringUtils.isNullOrEmpty(lastPath) -> false
            // A home page that is neither a bypass nor a redirect.
            url.pathSegments.any { it.equals("home", ignoreCase = true) } &&
                    url.pathSegments.any { it.equals("bypass", ignoreCase = true) }.not() &&
                    url.pathSegments.any { it.equals("handleredirect", ignoreCase = true) }
                        .not() -> {
                // Don't intercept MyChart Central mode.
                if (url.getQueryParameter("mode")
                        ?.contains("mychartcentral", ignoreCase = true) == true
                ) {
                    return false
                }
                val postLogoutMode = url.getQueryParameter("postlogoutmode")
                val postLoginMode = url.getQueryParameter("postloginmode")
                // Any post-logout or post-login mode keeps the page in the web view. For example,
                // ".../Home" with no mode parameters closes unless its workflow step is
                // COMPLETE_AND_CLOSE.
                if (StringUtils.isNullOrEmpty(postLogoutMode) && StringUtils.isNullOrEmpty(postLoginMode)) {
                    // A non-hierarchical URL has no query to read a step from, so it counts as
                    // NONE and closes.
                    val currentPage =
                        if (url.isHierarchical) MyChartWebViewFragmentManager.MyChartWebWorkflowStep.fromUrl(
                            url
                        ) else MyChartWebViewFragmentManager.MyChartWebWorkflowStep.NONE
                    currentPage != MyChartWebViewFragmentManager.MyChartWebWorkflowStep.COMPLETE_AND_CLOSE
                } else false
            }

            else -> false
        }
    }

    /**
     * Class that holds the current state of the welcome wizard. Used for parsing the gson object during the welcome
     * wizard flow.
     */
    private class WelcomeWizardState {
        @SerializedName(value = "authCode")
        val authCode: String = ""

        @SerializedName(value = "centralOrgId")
        val centralOrgId: String = ""

        @SerializedName(value = "customerOrgId")
        val customerOrgId: String = ""

        @SerializedName(value = "jumpURL")
        val jumpURL: String = ""
    }
}
