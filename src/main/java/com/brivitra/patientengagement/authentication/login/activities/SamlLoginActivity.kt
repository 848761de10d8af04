/*
 * Checks login-method URIs for the in-app SAML scheme and host, and hides such methods when they
 * carry no target url parameter.
 */
package com.brivitra.patientengagement.authentication.login.activities

import android.net.Uri
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginMethod

/** SAML sign-in inside the app, started by epichttp://samllogin?url=... login methods. */
class SamlLoginActivity private constructor() {
    companion object {
        /**
         * Handles null: a null uri makes both comparisons false, because comparing null with a
         * non-null string is false.
         */
        @JvmStatic
        fun isUriForInternalSaml(uri: Uri?): Boolean =
            uri?.scheme.equals("epichttp", true) && uri?.host.equals("samllogin", true)

        /** An in-app SAML method without a sign-in page to open is not shown. */
        @JvmStatic
        fun shouldHideSamlLoginMethod(method: LoginMethod): Boolean {
            // A method with no uri parses an empty string, which has no scheme, so the method is
            // never hidden. A SAML-scheme uri whose url parameter is empty or absent is hidden.
            val uri = Uri.parse(method.uri ?: "")
            return isUriForInternalSaml(uri) && uri.getQueryParameter("url").isNullOrBlank()
        }
    }
}
