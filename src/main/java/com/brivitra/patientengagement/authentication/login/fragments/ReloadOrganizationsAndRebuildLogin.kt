package com.brivitra.patientengagement.authentication.login.fragments

import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI

/**
 * Reloads the organizations, adds the demo organizations to the favorites when enabled and rebuilds the login pager.
 */
internal suspend fun LoginFragment.reloadOrganizationsAndRebuildLogin() {
    loadOrganizations(true)
    if (getApplicationComponentAPI()?.isDemoModeEnabled == true) {
        addDemoOrgsToFavorites()
    }
    // Runs after the reload and demo additions so the rebuilt favorites and pager reflect them.
    loginLiveModel.rebuildFavoriteOrgs()
    rebuildLoginPager()
}
