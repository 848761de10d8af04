package com.brivitra.patientengagement.authentication.login.fragments

/**
 * Reloads the organizations when the login broadcast is received.
 */
internal suspend fun LoginFragment.reloadOrganizationsFromBroadcast() {
    // Passes true, the same flag the other reload paths here use.
    loadOrganizations(true)
}
