/*
 * Picks the screen for the current session whenever the activity is created fresh or handed a new
 * intent. It shows SpringboardFragment when FeatureFlags reports a current user, and a
 * LoginFragment otherwise. Both are placed with commitNow, so the fragment is in the container
 * before the later steps look it up. After showing the main screen it may start the welcome
 * wizard, and it opens any deep link. After showing the login screen it may open organization
 * selection, and then tries an org-to-org jump from the intent's data.
 */
package epic.mychart.android.library.springboard

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.lifecycleScope
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication
import com.brivitra.patientengagement.authentication.login.fragments.LoginFragment
import com.brivitra.patientengagement.authentication.login.fragments.performOrgToOrgJump
import com.brivitra.patientengagement.authentication.login.fragments.reloadOrganizationsAndRebuildLogin
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI.OnboardingStep
import com.brivitra.patientengagement.core.component.util.getOnboardingComponentAPI
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.general.CoreActivity
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.deeplink.DeepLinkComponentAPI
import epic.mychart.android.library.deeplink.DeepLinkFactory
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.general.FeatureFlags
import epic.mychart.android.library.onboarding.OnboardingComponentAPI
import epic.mychart.android.library.prelogin.organizationSelection.OrgSelectionActivity
import epic.mychart.android.library.prelogin.phonebook.PhonebookManager
import epic.mychart.android.library.welcomewizard.WelcomeWizardWebViewFragmentManager
import kotlinx.coroutines.launch

/**
 * The launcher: the login screen while nobody is signed in, the main screen (SpringboardFragment)
 * once someone is. Login, deep links and logout come back here through the launch intent.
 */
class DeepLinkMainActivity : CoreActivity() {

    private val containerId = View.generateViewId()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = containerId })
        // On recreation the fragment manager restores the fragments, so the screen is chosen only
        // on first creation.
        if (savedInstanceState == null) showScreen()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // openDeepLink and orgJump read getIntent, so the new intent must replace the old one
        // before the screen is chosen.
        setIntent(intent)
        showScreen()
    }

    private fun showScreen() {
        if (FeatureFlags.getCurrentUser() != null) {
            supportFragmentManager.beginTransaction().replace(containerId, SpringboardFragment()).commitNow()
            if ((getOnboardingComponentAPI() as? OnboardingComponentAPI)?.takeMidLoginStep(OnboardingStep.HOME_PAGE_WELCOME) == true)
                // Passes the cached phonebook's entries, or null when nothing is cached.
                startActivity(WelcomeWizardWebViewFragmentManager.createIntent(this, false, PhonebookManager.getCachedPhonebook()?.entries))
            openDeepLink()
            return
        }
        // A login screen that is already showing is kept as it is; only the jump is tried.
        if (supportFragmentManager.findFragmentById(containerId) is LoginFragment) return orgJump()
        val login = LoginFragment()
        supportFragmentManager.beginTransaction().replace(containerId, login).commitNow()
        // Demo mode makes the phonebook's organizations the favourites; without favourites the user picks one.
        lifecycleScope.launch {
            login.reloadOrganizationsAndRebuildLogin()
            val model = login.loginLiveModel
            val activity = this@DeepLinkMainActivity
            if (model.favoriteOrgs.isEmpty() && model.phonebookOrgs.isNotEmpty()
                && IAuthenticationComponentHostingApplication.getInstance()?.shouldHideOrgSelection(activity) == false) {
                startActivity(OrgSelectionActivity.makeIntent(activity))
            }
            // Runs after the reload, so the login fragment has its organizations before the jump
            // starts.
            orgJump()
        }
    }

    /** The deep link the main screen was brought up with (a page's epichttp link), else the one waiting for sign-in, opens over it. */
    private fun openDeepLink() {
        @Suppress("DEPRECATION")
        val link = intent.getSerializableExtra(MyChartManager.EXTRA_LAUNCH_DEEP_LINK) as? IDeepLink ?: DeepLinkManager.getPendingDeepLink() ?: return
        // Clears the pending link so it opens only once, even when the link came from the intent
        // extra.
        DeepLinkManager.pendDeepLink(this, null)
        // A push notification link is unwrapped to the link it carries; anything that is not a
        // MyChartDeepLink leaves url null.
        val url = (((link as? DeepLinkFactory.PushNotificationDeepLink)?.link ?: link) as? DeepLinkComponentAPI.MyChartDeepLink)?.url
        DeepLinkManager.execute(this, url)
    }

    /** An org-to-org jump (epichttp://tokenlogin?oauthtoken=..&orgid=..) signs in at its organization. */
    private fun orgJump() {
        val link = intent.data?.takeIf { it.host == "tokenlogin" } ?: return
        val login = supportFragmentManager.findFragmentById(containerId) as? LoginFragment ?: return
        // Without an orgid the jump is not started; a missing oauthtoken is passed on as null.
        lifecycleScope.launch { login.performOrgToOrgJump(link.getQueryParameter("oauthtoken"), link.getQueryParameter("orgid") ?: return@launch) }
    }
}
