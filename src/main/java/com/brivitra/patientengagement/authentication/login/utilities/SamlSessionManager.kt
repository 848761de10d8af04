/*
 * Keeps two session strings in volatile fields, so a value set on one thread is seen on others.
 * Each setter replaces the previous value.
 */
package com.brivitra.patientengagement.authentication.login.utilities

/**
 * Holds, for the signed-in session, the SAML token the server returned at login and the
 * federated ("jump") logout URL that ends the session at the identity provider. Each value is
 * kept until the next login sets it again.
 */
object SamlSessionManager {

    /**
     * Null until setSamlToken is first called.
     */
    @Volatile
    private var samlToken: String? = null

    @Volatile
    private var jumpLogoutUrl: String? = null

    @JvmStatic
    fun setSamlToken(token: String) {
        samlToken = token
    }

    @JvmStatic
    fun setJumpLogoutUrl(url: String) {
        jumpLogoutUrl = url
    }
}
