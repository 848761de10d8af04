/*
 * Answers the component's questions from three places: private preferences for restricted-access
 * tokens, the cached phonebook with the saved organization order for favourites, and the current
 * user context for session and patient questions. Feature access and two-factor information come
 * from asynchronous web service calls, and their outcome reaches the caller through the listeners
 * it passes in. Loading feature access also rewrites the user's patient list and hands the new
 * list to the hosting app. The two intent methods only build TwoFactorActivity intents, which
 * differ only in the enroll flag.
 */
package com.brivitra.patientengagement.authentication

import android.content.Context
import android.content.Intent
import com.brivitra.patientengagement.authentication.login.activities.TwoFactorActivity
import com.brivitra.patientengagement.authentication.login.models.MyChartUser
import com.brivitra.patientengagement.authentication.login.utilities.GeneratedLoginWebServiceAPI
import com.brivitra.patientengagement.authentication.login.utilities.authHostingApi
import com.brivitra.patientengagement.authentication.models.TicketEncryptionMethod
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.FeatureLoadStatus
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener
import com.brivitra.patientengagement.core.webservice.WebService
import epic.mychart.android.library.prelogin.phonebook.PhonebookManager
import epic.mychart.android.library.utilities.DeviceSettingsStore

/**
 * The authentication component the application registers: favourite organizations as the login
 * screen saves them, restricted-access tokens kept in the device store ("_sys"), the session's
 * headless state, feature access and two-factor information loaded from the organization's server.
 */
class AuthenticationComponentAPI(context: Context) : IAuthenticationComponentAPI {

    /**
     * The application context is kept when there is one, so this long-lived component never holds
     * on to an activity that was passed in.
     */
    private val context: Context = context.applicationContext ?: context

    /**
     * A read-only pair built from one stored token string; either part may be blank.
     */
    private class RestrictedAccessToken(private val orgId: String, private val username: String) :
        IAuthenticationComponentAPI.IRestrictedAccessToken {
        override fun hasValues(): Boolean = orgId.isNotBlank() && username.isNotBlank()
        override fun getOrgId(): String = orgId
        override fun getUsername(): String = username
    }

    /**
     * The preferences are looked up on every access rather than cached, and all token reads and
     * removals go through this getter.
     */
    private val preferences
        get() = context.getSharedPreferences("_sys", Context.MODE_PRIVATE)

    /**
     * Each token type gets its own preference key, so each type holds at most one token. For
     * example, a type named A uses the key Preference_RestrictedAccessToken_A.
     */
    private fun tokenKey(type: IAuthenticationComponentAPI.RestrictedAccessTokenType) = "Preference_RestrictedAccessToken_${type.name}"

    /** Stored as "orgId^username". */
    override fun getRestrictedAccessToken(type: IAuthenticationComponentAPI.RestrictedAccessTokenType): IAuthenticationComponentAPI.IRestrictedAccessToken? =
        preferences.getString(tokenKey(type), null)?.split("^", limit = 2)?.let { RestrictedAccessToken(it[0], it.getOrElse(1) { "" }) }

    /**
     * The stored string is split at the first caret only: "org1^bob^x" gives org "org1" and
     * username "bob^x", and a value without a caret gives a blank username. The result is false
     * when no token is stored or either part is blank; otherwise the org ids are compared ignoring
     * case, so "ABC" matches "abc".
     */
    override fun hasRestrictedAccessToken(type: IAuthenticationComponentAPI.RestrictedAccessTokenType, orgId: String): Boolean =
        getRestrictedAccessToken(type)?.takeIf { it.hasValues() }?.orgId.equals(orgId, ignoreCase = true)

    /**
     * apply() writes to disk in the background, but later reads through the preferences already
     * see the removal.
     */
    override fun removeRestrictedAccessTokenFromDevice(type: IAuthenticationComponentAPI.RestrictedAccessTokenType) {
        preferences.edit().remove(tokenKey(type)).apply()
    }

    /** The loaded phonebook's organizations saved on the device, in the order they were saved. */
    override fun getFavoritedOrgs(): List<IPEPhonebookEntry> =
        PhonebookManager.getCachedPhonebook()?.entries.orEmpty()
            .filter { DeviceSettingsStore.getSavedOrgOrder(context, it.orgId) != -1 }
            .sortedBy { DeviceSettingsStore.getSavedOrgOrder(context, it.orgId) }

    /**
     * True only when the session's user is of the login user type and selected OAUTH2_WITH_AES128.
     * No application component, no user, or a different user type all give false.
     */
    override fun isCurrentSessionHeadlessAuth(): Boolean =
        (getApplicationComponentAPI()?.userContext?.user as? MyChartUser)?.selectedEncryptionMethod == TicketEncryptionMethod.OAUTH2_WITH_AES128

    /**
     * The user's patients are LOADING until the server lists the user's proxy subjects, remote
     * ones included; they then join the user's own access, the hosting app is told and the
     * patients are FULLY_LOADED.
     */
    override fun getFullFeatureAccessInformation(context: Context?, listener: IAuthenticationComponentAPI.IFullFeatureAccessInformationListener?) {
        // Without a session, or without a user of the login type, nothing is loaded and the
        // listener hears FAILED at once.
        val userContext = getApplicationComponentAPI()?.userContext
        val user = userContext?.user as? MyChartUser
        if (userContext == null || user == null) {
            listener?.onFullFeatureAccessInformationLoaded(FeatureLoadStatus.FAILED)
            return
        }
        // The patients are captured before the call, so the statuses set in the callbacks go to
        // these same objects.
        val patients = userContext.patients.orEmpty()
        patients.forEach { it.updateFeatureLoadStatus(FeatureLoadStatus.LOADING) }
        GeneratedLoginWebServiceAPI.api.getPatientAccesses(userContext, false, true)
            .onSuccess { subjects ->
                user.patientData = (user.patientData.filter { it.relationshipID.isNullOrBlank() } + subjects.orEmpty()).toMutableList()
                // The line above keeps only entries with a blank relationship id and appends the
                // fresh subjects, so a repeated load replaces the old proxy list instead of adding
                // to it. For example, the user's own entry plus two old proxies, with three
                // subjects returned, leaves four entries. The hosting app then gets the merged
                // list, with the caller's context or the application context when none was given.
                authHostingApi?.onPatientsUpdated(user.patientData, context ?: this.context)
                patients.forEach { it.updateFeatureLoadStatus(FeatureLoadStatus.FULLY_LOADED) }
                listener?.onFullFeatureAccessInformationLoaded(FeatureLoadStatus.FULLY_LOADED)
            }
            .onFailure {
                // On failure the patient list is left as it was; only the statuses change.
                patients.forEach { it.updateFeatureLoadStatus(FeatureLoadStatus.FAILED) }
                listener?.onFullFeatureAccessInformationLoaded(FeatureLoadStatus.FAILED)
            }
            .run()
    }

    override fun loadTwoFactorInformation(userContext: UserContext, onSuccess: OnWebServiceCompleteListener<TwoFactorInformation>, onError: OnWebServiceErrorListener) {
        val url = (userContext.organization as? IPEPhonebookEntry)?.url?.trimEnd('/')
        WebService.jsonPost("$url/api/GetTwoFactorInformation", TwoFactorInformation::class.java)
            .apply { addParameter("userId", userContext.user?.identifier) }
            .onSuccess(onSuccess)
            .onFailure(onError)
            .run()
    }

    override fun getIntentForTwoFactorAuthentication(context: Context, userContext: UserContext, twoFactorInformation: TwoFactorInformation): Intent? =
        TwoFactorActivity.makeIntent(context, userContext, twoFactorInformation, false)

    override fun getIntentForTwoFactorEnrollment(context: Context, userContext: UserContext, twoFactorInformation: TwoFactorInformation): Intent? =
        TwoFactorActivity.makeIntent(context, userContext, twoFactorInformation, true)
}
