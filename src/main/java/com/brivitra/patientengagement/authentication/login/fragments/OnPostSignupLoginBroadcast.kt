package com.brivitra.patientengagement.authentication.login.fragments

import android.content.Intent
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.core.utilities.ResolvedOrgData

/**
 * Looks up the organization card for [resolvedOrg] and runs [OrganizationCardFragment.performPostSignupLogin] on it.
 * Returns the card so the caller can keep it.
 */
internal suspend fun LoginFragment.onPostSignupLoginBroadcast(
    resolvedOrg: ResolvedOrgData<OrganizationLogin>,
    intent: Intent
): OrganizationCardFragment? {
    // The card is found by the resolved org's index. When it is null, no post-signup login runs
    // and null is returned.
    val orgCardFragment = getOrganizationCardFragmentAsync(resolvedOrg.index)
    orgCardFragment?.performPostSignupLogin(intent)
    return orgCardFragment
}
