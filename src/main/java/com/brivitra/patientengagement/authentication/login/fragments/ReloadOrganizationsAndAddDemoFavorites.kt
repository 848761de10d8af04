/*
 * Reloads organizations, then adds demo organizations to favorites only when demo mode is enabled;
 * a null component API skips that step.
 */
package com.brivitra.patientengagement.authentication.login.fragments

import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI

internal suspend fun LoginFragment.reloadOrganizationsAndAddDemoFavorites() {
    loadOrganizations(true)
    if (getApplicationComponentAPI()?.isDemoModeEnabled == true) {
        addDemoOrgsToFavorites()
    }
}
