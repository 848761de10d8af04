/*
 * A fun interface, so a Kotlin lambda can serve as the listener; OrganizationLogin calls it on the
 * main thread after a remote load finishes, whether or not it succeeded.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin

/** Told when an organization's login data (e.g. its remote login configuration) changes. */
fun interface IOrganizationUpdateListener {
    fun onOrgUpdated(org: OrganizationLogin)
}
