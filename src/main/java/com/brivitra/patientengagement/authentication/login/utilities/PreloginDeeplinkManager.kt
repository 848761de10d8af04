/*
 * Turns a login-screen link into an Intent and starts it from any Context. FLAG_ACTIVITY_NEW_TASK
 * is added so that a non-Activity context can start it.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import epic.mychart.android.library.customactivities.TitledWebViewActivity

/**
 * Opens the links of the login screen (banners, login features, support): epichttp://internalwebview?url=...
 * in the in-app browser, anything else (web, mail, phone) in the app that handles it.
 */
object PreloginDeeplinkManager {
    @JvmStatic
    fun handleDeeplink(context: Context, organization: OrganizationLogin, uri: String?) {
        // A null or blank link does nothing.
        if (uri.isNullOrBlank()) return
        val parsed = Uri.parse(uri)
        val webUrl = parsed.getQueryParameter("url")
        // Scheme and host are compared ignoring case. An internalwebview link with a missing or
        // blank url parameter falls through to ACTION_VIEW.
        val intent = if (parsed.scheme.equals("epichttp", true) && parsed.host.equals("internalwebview", true) && !webUrl.isNullOrBlank()) {
            // A null allowedDomains list becomes an empty one.
            TitledWebViewActivity.createIntent(context, webUrl, ArrayList(organization.phonebookEntry.allowedDomains ?: emptyList<Any>()))
        } else {
            Intent(Intent.ACTION_VIEW, parsed)
        }
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            // No app on the device opens this link; the tap does nothing.
        }
    }
}
