/*
 * Tracks favourite organizations by orgId alone, leaving their storage and order to
 * DeviceSettingsStore under the given context.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import android.content.Context
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import epic.mychart.android.library.utilities.DeviceSettingsStore

/** The user's favourite organizations: the ones saved on the device, in the order they were saved. */
object OrganizationLoginHelper {

    /** The org's place in the saved organizations (0 first), or -1 when it is not a favourite. */
    @JvmStatic
    fun getFavoriteOrder(context: Context, org: OrganizationLogin): Int =
        DeviceSettingsStore.getSavedOrgOrder(context, org.orgId)

    /** Adds the org at the end of the favourites; an org that is already one keeps its place. */
    @JvmStatic
    fun addFavorite(context: Context, org: OrganizationLogin) {
        // Only orgId is passed, so two OrganizationLogin objects with the same orgId count as one
        // favourite.
        DeviceSettingsStore.addSavedOrg(context, org.orgId)
    }
}
