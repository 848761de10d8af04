package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.core.session.IPEPhonebookEntry

/**
 * An organization on the login screen: its phonebook entry, the prelogin features it has turned
 * on once they are loaded, and the kind of the last login attempted with it.
 */
class OrganizationLogin(val phonebookEntry: IPEPhonebookEntry) {

    var preloginFeatures: PreloginFeatures? = null

    var lastAttemptType: LoginAttemptType? = null

    enum class LoginAttemptType {
        Passkey,
        WithCentralPasskey,
        UsernamePassword,
        WithCentralPassword,
        Biometric,
        Passcode,
        Token,
        OAuthToken,
        CentralAccessToken
    }
}
