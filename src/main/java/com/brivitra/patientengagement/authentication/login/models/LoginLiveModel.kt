package com.brivitra.patientengagement.authentication.login.models

import android.app.Application
import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.brivitra.patientengagement.authentication.login.utilities.IOrganizationUpdateListener
import com.brivitra.patientengagement.authentication.login.utilities.OrganizationLoginHelper
import com.brivitra.patientengagement.authentication.login.utilities.OrganizationLoginLoader
import com.brivitra.patientengagement.authentication.login.utilities.authHostingApi
import com.brivitra.patientengagement.authentication.models.LoadPhonebookEntriesResponse
import com.brivitra.patientengagement.core.component.util.getMyChartRefComponentAPI
import com.brivitra.patientengagement.core.model.LiveModel
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener
import epic.mychart.android.library.utilities.LocaleUtil
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class LoginLiveModel(application: Application) : LiveModel(application), IOrganizationUpdateListener {
    var phonebookOrgs: List<OrganizationLogin> = listOf()
        /**
         * Every assignment, including clearing to an empty list, rebuilds favoriteOrgs and
         * therefore also resets the passcode.
         */
        private set(value) {
            field = value
            rebuildFavoriteOrgs()
        }

    var favoriteOrgs: List<OrganizationLogin> = listOf()

    private val orgUpdateListeners: MutableMap<String, MutableList<WeakReference<IOrganizationUpdateListener>>> = mutableMapOf()
    private var mainOrgUpdateListener: WeakReference<IOrganizationUpdateListener> = WeakReference(null)

    var isEditingOrganizations: Boolean = false

    private val fetchOrganizationsMutex = Mutex()

    enum class FetchResult {
        SUCCESS,
        FAILURE,
        CANCELED
    }

    /**
     * Fetches the organization phonebook entries from the Authentication Hosting API if they are not loaded yet or [phonebookInvalidated] is set.
     *
     * Calls are serialized by a mutex.
     */
    suspend fun fetchOrganizations(context: Context?, phonebookInvalidated: Boolean = false): FetchResult {
        // A caller that waited on the mutex while another fetch succeeded finds SUCCESS and
        // returns without a second request, unless it passes phonebookInvalidated.
        return fetchOrganizationsMutex.withLock {
            // Without the API this returns FAILURE and leaves loadingStatus and phonebookOrgs
            // untouched.
            val authHostingApi = authHostingApi
                ?: return FetchResult.FAILURE

            if (loadingStatus != LoadingStatus.SUCCESS || phonebookInvalidated) {
                loadingStatus = LoadingStatus.LOADING
                // Each callback path must resume exactly once, since a second resume throws. If
                // the callback never fires, this stays suspended and the mutex stays held.
                val result = suspendCoroutine<FetchResult> { continuation ->
                    authHostingApi.loadPhonebookEntries(context, object : OnWebServiceCompleteListener<LoadPhonebookEntriesResponse> {
                        override fun onWebServiceComplete(result: LoadPhonebookEntriesResponse?) {
                            if (result == null) {
                                phonebookOrgs = listOf()
                                continuation.resume(FetchResult.FAILURE)
                                return
                            }

                            // A cache source change clears the list so the cached-result check
                            // below cannot keep the stale orgs.
                            if (result.cacheSourceChanged) {
                                // Resetting the orgs should make sure reloaded
                                phonebookOrgs = listOf()
                            }

                            // If we have already loaded the orgs from cache and this call returned cache...nothing to do.
                            if (phonebookOrgs.isNotEmpty() && result.retrievedFromCache) {
                                // The existing orgs are kept, and favorites and the passcode are
                                // not reset again.
                                continuation.resume(FetchResult.SUCCESS)
                                return
                            }

                            // There were no entries returned.
                            // Only reset the onboarding state if this was returned from the cache
                            if (result.phonebookEntries.isEmpty()) {
                                // An empty response from the network leaves onboarding alone. Only
                                // an empty cache resets it.
                                if (result.retrievedFromCache) {
                                    getMyChartRefComponentAPI()?.resetOnboarding()
                                }

                                phonebookOrgs = listOf()
                                continuation.resume(FetchResult.FAILURE)
                                return
                            }

                            val locale = LocaleUtil.getCurrentLocale().localeCode

                            val organizationLogins: MutableList<OrganizationLogin> = mutableListOf()

                            for (entry in result.phonebookEntries) {
                                // Each login gets this model as its listener, so its updates come
                                // back through onOrgUpdated.
                                organizationLogins.add(OrganizationLoginLoader.getOrganizationLoginInstance(getApplication(), entry, locale, this@LoginLiveModel))
                            }
                            phonebookOrgs = organizationLogins

                            continuation.resume(FetchResult.SUCCESS)
                        }
                    }
                    )
                }

                loadingStatus = when (result) {
                    FetchResult.SUCCESS -> LoadingStatus.SUCCESS
                    FetchResult.FAILURE -> LoadingStatus.FAILURE
                    FetchResult.CANCELED -> LoadingStatus.CANCELED
                }
                result
            } else {
                FetchResult.SUCCESS
            }
        }
    }

    /**
     * Fetches organizations in the provided [LifecycleOwner]'s lifecycle scope
     */
    @JvmOverloads
    fun fetchOrganizations(context: Context?, lifecycleOwner: LifecycleOwner, phonebookInvalidated: Boolean = false) {
        // The coroutine is cancelled with the owner's lifecycle, and the FetchResult is discarded.
        lifecycleOwner.lifecycleScope.launch {
            fetchOrganizations(context, phonebookInvalidated)
        }
    }

    /**
     * Adds an [IOrganizationUpdateListener] for a specific organization's updates
     */
    fun addListener(organization: OrganizationLogin, listener: IOrganizationUpdateListener) {
        // Weak references keep this map from holding listeners alive. Cleared entries stay in the
        // list and are skipped when notifying.
        orgUpdateListeners.computeIfAbsent(organization.orgId) { mutableListOf() }.add(WeakReference(listener))
    }

    /**
     * Fetch organization login configurations for all favorited orgs
     */
    fun fetchConfigurationsForFavoriteOrgs(context: Context?) {
        val locale = LocaleUtil.getCurrentLocale().localeCode
        for (org in favoriteOrgs) {
            org.loadRemoteResources(context, locale, this)
        }
    }

    /**
     * Returns the organization with given ID, ignoring case
     */
    fun getOrganization(orgId: String?): OrganizationLogin? {
        // If several orgIds differ only by case, the first in phonebook order wins.
        return phonebookOrgs.firstOrNull {
            it.orgId.equals(orgId, ignoreCase = true)
        }
    }

    /**
     * Sets the listener that is notified of updates to any organization
     */
    fun listenForOrgUpdates(listener: IOrganizationUpdateListener) {
        // There is only one main listener, so each call replaces the previous one.
        mainOrgUpdateListener = WeakReference(listener)
    }

    /**
     * Forwards the update to the organization's listeners and to the main listener
     */
    override fun onOrgUpdated(org: OrganizationLogin) {
        // Notify any listeners added with 'addListener'
        orgUpdateListeners[org.orgId]?.forEach {
            it.get()?.onOrgUpdated(org)
        }
        // Notify the listener added with 'listenForOrgUpdates'
        mainOrgUpdateListener.get()?.onOrgUpdated(org)
    }

    /**
     * Trigger an update to the list of favorite orgs
     */
    fun rebuildFavoriteOrgs() {
        // An order of -1 means not a favorite. Others sort ascending, so orders 2, -1, 0 give
        // [order 0, order 2].
        favoriteOrgs = phonebookOrgs.filter { (OrganizationLoginHelper.getFavoriteOrder(getApplication().applicationContext, it)) != -1
        }.sortedBy { OrganizationLoginHelper.getFavoriteOrder(getApplication().applicationContext, it) }

        // This runs on every rebuild, including each phonebookOrgs assignment.
        getMyChartRefComponentAPI()?.resetPasscode()
    }
}
