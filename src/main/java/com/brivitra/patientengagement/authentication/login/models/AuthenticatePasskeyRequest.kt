/*
 * Adds the passkey credential on top of the common authenticate fields. sessionAffinityCookie is a
 * public property, so the code that sends the call can read it for the header.
 */
package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.webservice.WebService

/**
 * Signs in with a passkey assertion. The session affinity cookie is not part of the body: it goes
 * with the call as a header, so the assertion reaches the server that issued the challenge.
 */
class AuthenticatePasskeyRequest(
    private val credential: PasskeyCredential,
    val sessionAffinityCookie: String?,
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
        // The whole credential goes in as one parameter, not split into separate fields.
        webService.addParameter("credential", credential)
    }
}
