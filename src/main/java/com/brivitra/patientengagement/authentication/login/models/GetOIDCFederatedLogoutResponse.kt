/*
 * Holds one nullable URL, null when constructed, so readers must handle its absence.
 */
package com.brivitra.patientengagement.authentication.login.models

/**
 * The URL that ends the user's session with the organization's federated OpenID Connect provider.
 */
class GetOIDCFederatedLogoutResponse {
    val mobileLogoutUrl: String? = null
}
