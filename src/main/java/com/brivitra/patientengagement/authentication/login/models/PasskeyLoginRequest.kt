package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.mychartcentral.MyChartCentralLoginInfo
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry

/**
 * A login request whose secret is a passkey assertion rather than an auth value. The session
 * affinity cookie came with the passkey challenge and must go back with the assertion. A missing
 * username becomes empty.
 */
class PasskeyLoginRequest(
    phonebookEntry: IPEPhonebookEntry,
    val credential: PasskeyCredential,
    val sessionAffinityCookie: String?,
    username: String?,
    authType: IAuthenticationComponentAPI.LoginRequest.AuthType,
    isAuthValueEncrypted: Boolean,
    shouldRememberUsername: Boolean,
    deepLink: IDeepLink?,
    useLegacyAuthentication: Boolean,
    isWithCentral: Boolean,
    centralLoginRequestInfo: MyChartCentralLoginInfo?
) : IAuthenticationComponentAPI.LoginRequest(
    phonebookEntry,
    username.orEmpty(),
    "",
    authType,
    isAuthValueEncrypted,
    shouldRememberUsername,
    deepLink,
    useLegacyAuthentication,
    isWithCentral,
    centralLoginRequestInfo
)
