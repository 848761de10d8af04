/*
 * Adds passkey handling to MyChart web view fragments on non-production builds. When the web view
 * attaches, a PasskeyWebListener is built from the fragment's web view, activity and lifecycle
 * scope. When a page loads, that listener is asked to inject its script. Attach must come before
 * page load, because otherwise the presenter is null and nothing is injected.
 */
package com.brivitra.patientengagement.authentication.passkey

import androidx.lifecycle.lifecycleScope
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager

class PasskeyWebViewFragmentManager : MyChartWebViewFragmentManager() {

    private var presenter: PasskeyWebListener? = null

    /**
     * Attaches a passkey listener to the fragment's web view; only done on non-production builds.
     */
    override fun onWebViewAttached(fragment: MyChartWebViewFragment) {
        super.onWebViewAttached(fragment)
        if (isPasskeyAllowed()) {
            val webView = fragment.getWebView()
            val activity = fragment.getActivity()
            if (webView != null && activity != null) {
               presenter = PasskeyWebListener(webView, activity, fragment.lifecycleScope)
            } else {
               // Clearing the presenter stops a listener bound to an earlier web view from
               // injecting into this one.
               presenter = null
            }
        }
    }

    /**
     * Lets the passkey listener inject its script once the page has loaded.
     */
    override fun onPageLoaded(fragment: MyChartWebViewFragment) {
        super.onPageLoaded(fragment)
        // The safe call makes this a no-op when no listener was created.
        presenter?.injectOverrideScript()
    }

    private fun isPasskeyAllowed(): Boolean {
        val componentAPI = getApplicationComponentAPI()
        // A missing component API counts as not allowed, so passkeys stay off unless the app is
        // known to be non-production.
        return componentAPI != null && !componentAPI.isProduction
    }
}
