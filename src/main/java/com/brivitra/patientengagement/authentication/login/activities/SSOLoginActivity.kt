/*
 * Only the in-app OIDC URI check lives here; the constructor is private, so only the companion's
 * static check is used.
 */
package com.brivitra.patientengagement.authentication.login.activities

import android.net.Uri

/** OpenID Connect sign-in inside the app, started by epichttp://oidclogin?url=... login methods. */
class SSOLoginActivity private constructor() {
    companion object {
        @JvmStatic
        fun isUriForInternalOidcLogin(uri: String?): Boolean {
            // A null string returns false before parsing. Scheme and host are compared ignoring
            // case, and the query is not looked at.
            val parsed = Uri.parse(uri ?: return false)
            return parsed.scheme.equals("epichttp", true) && parsed.host.equals("oidclogin", true)
        }
    }
}
