/*
 * Adds the username and saved device token after the shared fields that super.addParameters
 * writes, so one call carries both.
 */
package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.webservice.WebService

/**
 * Signs in with the device token saved when passcode or biometric login was set up.
 */
class AuthenticateDeviceRequest(
    private val username: String,
    private val deviceToken: String,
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
        // Calling super first keeps the common fields; without it only the two credentials would
        // be sent.
        super.addParameters(webService)
        webService.addParameter("username", username)
        webService.addParameter("deviceToken", deviceToken)
    }
}
