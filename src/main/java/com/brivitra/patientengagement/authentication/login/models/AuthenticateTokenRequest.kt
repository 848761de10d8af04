/*
 * Adds the username and token after the shared fields that super.addParameters writes.
 */
package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.webservice.WebService

/**
 * Signs in with a token from a third-party login, an OAuth token or a MyChart Central access
 * token. The username is empty when the token alone identifies the user.
 */
class AuthenticateTokenRequest(
    private val username: String,
    private val token: String,
    brandName: String,
    urlScheme: String,
    websiteName: String,
    width: Int,
    height: Int,
    isEncrypted: Boolean,
    useLegacyAuthentication: Boolean,
    deepLink: IDeepLink?
) : AuthenticateRequest(brandName, urlScheme, websiteName, width, height, isEncrypted, useLegacyAuthentication, deepLink) {

    override fun addParameters(webService: WebService<*>) {
        super.addParameters(webService)
        // Sent even when empty, as an empty string rather than left out.
        webService.addParameter("username", username)
        webService.addParameter("token", token)
    }
}
