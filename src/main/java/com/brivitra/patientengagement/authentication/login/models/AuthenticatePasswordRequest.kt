/*
 * Adds the username, password and the Central flag after the shared fields that
 * super.addParameters writes.
 */
package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.webservice.WebService

/**
 * Signs in with a username and password, directly or through MyChart Central.
 */
class AuthenticatePasswordRequest(
    private val username: String,
    private val password: String,
    brandName: String,
    urlScheme: String,
    websiteName: String,
    width: Int,
    height: Int,
    isEncrypted: Boolean,
    useLegacyAuthentication: Boolean,
    deepLink: IDeepLink?,
    private val isWithCentral: Boolean
) : AuthenticateRequest(brandName, urlScheme, websiteName, width, height, isEncrypted, useLegacyAuthentication, deepLink) {

    override fun addParameters(webService: WebService<*>) {
        super.addParameters(webService)
        webService.addParameter("username", username)
        webService.addParameter("password", password)
        // Always sent, true or false, so the server gets the route either way, not only when
        // Central is used.
        webService.addParameter("isWithCentral", isWithCentral)
    }
}
