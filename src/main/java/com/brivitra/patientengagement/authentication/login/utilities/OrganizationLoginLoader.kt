/*
 * Keeps one process-wide map from org and locale to OrganizationLogin. Every caller gets the
 * current instance, with that caller's listener set on it.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import android.content.Context
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry

/**
 * Makes the [OrganizationLogin] for each phonebook entry. A reload of the phonebook in the same
 * locale keeps the instance (and the login configuration it has loaded) of an org whose server is
 * unchanged; a new locale or server gives a new instance.
 */
object OrganizationLoginLoader {
    private val instances = mutableMapOf<String, OrganizationLogin>()

    @JvmStatic
    @Synchronized
    fun getOrganizationLoginInstance(
        context: Context,
        entry: IPEPhonebookEntry,
        locale: String,
        listener: IOrganizationUpdateListener
    ): OrganizationLogin {
        // For orgId 42 and locale en-US, the key is "42|en-US".
        val key = "${entry.orgId}|$locale"
        val cached = instances[key]
        val org = if (cached != null && cached.phonebookEntry.url == entry.url) cached else OrganizationLogin(entry)
        // The newest caller's listener replaces the previous one, so a shared instance reports to
        // one listener at a time.
        org.updateListener = listener
        instances[key] = org
        return org
    }
}
