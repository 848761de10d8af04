/*
 * Subclasses override addParameters, call super first, then add their own credentials. The base
 * writes seven fields on every call and adds deepLink only when it is present.
 */
package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.webservice.WebService

/**
 * The body of an authenticate call: the app's brand, URL scheme and website, the display size,
 * how the secret is sent, and the deep link to open after sign-in. Each kind of login adds its own
 * credentials.
 */
abstract class AuthenticateRequest(
    private val brandName: String,
    private val urlScheme: String,
    private val websiteName: String,
    private val width: Int,
    private val height: Int,
    private val isEncrypted: Boolean,
    private val useLegacyAuthentication: Boolean,
    private val deepLink: IDeepLink?
) {

    /** Writes this request's fields into the web service's parameters. */
    open fun addParameters(webService: WebService<*>) {
        webService.addParameter("brandName", brandName)
        webService.addParameter("urlScheme", urlScheme)
        webService.addParameter("websiteName", websiteName)
        webService.addParameter("width", width)
        webService.addParameter("height", height)
        webService.addParameter("isEncrypted", isEncrypted)
        webService.addParameter("useLegacyAuthentication", useLegacyAuthentication)
        // A null deep link is left out, not sent as null, so the request then has no deepLink key
        // at all.
        deepLink?.let { webService.addParameter("deepLink", it) }
    }
}
