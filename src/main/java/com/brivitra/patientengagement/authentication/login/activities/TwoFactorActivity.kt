/*
 * Extends the titled web view screen to run two-factor verification or enrollment. makeIntent
 * builds the page url from the organization's address and the two-factor options, handleUrlLoading
 * watches navigation for success, and onDestroy reports the outcome by broadcast with a success
 * flag. The verified field is the only state, and it links the last two steps.
 */
package com.brivitra.patientengagement.authentication.login.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import epic.mychart.android.library.customactivities.TitledWebViewActivity

/**
 * The organization's two-factor page (verify a code, or enroll) in the in-app browser, given the
 * destinations and trusted-device option. The page reaching the MyChart home page means the user
 * passed; closing the screen tells the waiting login whether they did.
 */
class TwoFactorActivity : TitledWebViewActivity() {

    /**
     * Stays false unless a home page is reached, so backing out of the screen reports failure.
     */
    private var verified = false

    override fun handleUrlLoading(view: WebView, url: String): Boolean {
        // Any path segment equal to "home", ignoring case, counts as success; returning true stops
        // the web view from loading that page.
        if (Uri.parse(url).pathSegments.any { it.equals("home", ignoreCase = true) }) {
            verified = true
            finish()
            return true
        }
        return super.handleUrlLoading(view, url)
    }

    override fun onDestroy() {
        // Reports only when the screen is really closing, so a rotation that destroys and
        // recreates it sends nothing.
        if (isFinishing) {
            BroadcastManager.sendBroadcast(this, Intent(ACTION_TWO_FACTOR_COMPLETE).putExtra(LoginHelper.EXTRA_STEP_SUCCEEDED, verified))
        }
        super.onDestroy()
    }

    companion object {
        private const val ACTION_TWO_FACTOR_COMPLETE =
            "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_TWO_FACTOR_COMPLETE"

        /** Null when the user's organization is no phonebook entry. */
        @JvmStatic
        fun makeIntent(context: Context, userContext: UserContext, information: TwoFactorInformation, enroll: Boolean): Intent? {
            val entry = userContext.organization as? IPEPhonebookEntry ?: return null
            // appendEncodedPath adds both segments without escaping the slash. Destinations are
            // joined with commas, so two destinations a and b become "a,b".
            val url = Uri.parse(entry.url).buildUpon()
                .appendEncodedPath(if (enroll) "TwoFactor/Enroll" else "TwoFactor/Verify")
                .appendQueryParameter("destinations", information.destinations.joinToString(","))
                .appendQueryParameter("allowTrustedDevices", information.allowTrustedDevices.toString())
                .build().toString()
            // The base intent from the titled web view screen is retargeted to this class; a null
            // from createIntent passes through as null.
            return createIntent(context, url, ArrayList<Any?>(entry.allowedDomains))?.setClass(context, TwoFactorActivity::class.java)
        }
    }
}
