/*
 * Hosts a ViewPager2 of organization cards, one per favourite, fed by LoginLiveModel. Other
 * screens drive it with broadcasts: run a login workflow, change favourites, report login events,
 * sign in after sign-up, or report settings that change the phonebook. Each receiver starts
 * coroutine work in the view's lifecycle scope, so that work is cancelled when the view goes. The
 * usual order is to load organizations, then call rebuildLoginPager, which copies the model's
 * favourites into pagerOrgs, refreshes the adapter and fetches each card's configuration. Cards
 * are found by the tag ViewPager2 gives them, built from a hash of the org id.
 */
package com.brivitra.patientengagement.authentication.login.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.models.LoginLiveModel
import com.brivitra.patientengagement.authentication.login.models.LoginWorkflowData
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.authentication.login.utilities.IOrganizationUpdateListener
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper
import com.brivitra.patientengagement.authentication.login.utilities.LoginResultCode
import com.brivitra.patientengagement.authentication.login.utilities.OrganizationLoginHelper
import com.brivitra.patientengagement.core.component.util.getMyChartRefComponentAPI
import com.brivitra.patientengagement.core.utilities.AlertUtil
import com.brivitra.patientengagement.core.utilities.ResolvedOrgData
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import epic.mychart.android.library.customobjects.MyChartManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The login screen.
 */
class LoginFragment : Fragment() {

    /**
     * Scoped to this fragment and built with the application, so the model outlives view
     * recreation but not the fragment.
     */
    val loginLiveModel: LoginLiveModel by viewModels {
        viewModelFactory { initializer { LoginLiveModel(requireActivity().application) } }
    }

    /**
     * Null outside the view's lifetime; calls made through it are skipped then.
     */
    private var pager: ViewPager2? = null
    /**
     * The adapter's data; only rebuildLoginPager replaces it, always together with
     * notifyDataSetChanged.
     */
    private var pagerOrgs: List<OrganizationLogin> = listOf()

    /**
     * Receivers are registered only between onViewCreated and onDestroyView, so viewLifecycleOwner
     * is valid when they run. A missing workflow extra, or one of another type, is ignored.
     */
    private val workflowReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            @Suppress("DEPRECATION")
            val data = intent.getSerializableExtra(EXTRA_LOGIN_WORKFLOW_DATA) as? LoginWorkflowData ?: return
            viewLifecycleOwner.lifecycleScope.launch { executeLoginWorkflowFromBroadcast(data) }
        }
    }

    private val favoritesReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            viewLifecycleOwner.lifecycleScope.launch { reloadOrganizationsAndRebuildLogin() }
        }
    }

    /** A new account's sign-up page finished: its card signs in with the login token, and the page's deep link waits for the sign-in. */
    private val postSignupReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The org id must match exactly; an organization without a card is ignored, deep link
            // included.
            val index = pagerOrgs.indexOfFirst { it.orgId == intent.getStringExtra(EXTRA_ORG_ID) }
            if (index < 0) return
            // The deep link is queued before the login starts, so it is already waiting when the
            // sign-in completes.
            intent.getStringExtra(EXTRA_POST_SIGNUP_DEEP_LINK)?.let { getMyChartRefComponentAPI()?.pendPostSignupDeepLink(context, it) }
            viewLifecycleOwner.lifecycleScope.launch { onPostSignupLoginBroadcast(ResolvedOrgData(index, pagerOrgs[index]), intent) }
        }
    }

    /** The settings change what the phonebook lists (custom server, app review mode) or which organizations are favourites (demo mode). */
    private val appSettingsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            viewLifecycleOwner.lifecycleScope.launch {
                // Demo mode reloads the organizations and marks the demo ones as favourites; the
                // other actions only reload. In both cases the pager is rebuilt after the reload.
                if (intent.action == MyChartManager.ACTION_DEMO_MODE_CHANGED) reloadOrganizationsAndAddDemoFavorites() else reloadOrganizationsFromBroadcast()
                rebuildLoginPager()
            }
        }
    }

    /** The app's settings, open before sign-in too (app review mode can only change then). */
    private val settingsMenu = object : MenuProvider {
        override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
            // The item is added only when the hosting app offers a preferences screen; there is
            // just one item, so a selection needs no id check.
            if (getMyChartRefComponentAPI()?.getPreferencesIntent(requireContext()) != null) menu.add(R.string.wp_preferences_activity_title)
        }

        override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
            // The intent is fetched again, and if it has become null the selection is declined
            // with false.
            startActivity(getMyChartRefComponentAPI()?.getPreferencesIntent(requireContext()) ?: return false)
            return true
        }
    }

    private val loginEventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only LOGIN_ERROR events are shown; every other event is ignored here.
            if (LoginHelper.getEventCode(intent) != LoginHelper.LoginEventCode.LOGIN_ERROR) return
            // The two credential codes share one message, an expired test library and a missing
            // network each have their own, and anything else shows the generic server error.
            val message = when (LoginHelper.getResultCode(intent)) {
                LoginResultCode.INVALID_CREDENTIALS, LoginResultCode.COULD_NOT_AUTHENTICATE_WITH_EPIC_ID -> R.string.wp_login_error_invalid_credentials
                LoginResultCode.EXPIRED_TEST_LIBRARY -> R.string.wp_login_error_expired_library
                LoginResultCode.NETWORK_NOT_AVAILABLE -> R.string.wp_login_no_network
                else -> R.string.wp_generic_failed_servererror
            }
            val dialog = AlertUtil.createAlertDialog(context, null, null, getString(message), true)
            dialog.setOkButton(context, null)
            // Shown through the child fragment manager, so the dialog belongs to this screen.
            dialog.show(childFragmentManager, null)
        }
    }

    /** A card's organization finished loading its resources; a login screen already gone has no cards to update. */
    private val orgUpdateListener = IOrganizationUpdateListener { org ->
        if (isAdded) (childFragmentManager.findFragmentByTag("f" + org.orgId.hashCode().toLong()) as? OrganizationCardFragment)?.organization = org
    }

    /**
     * The pager, created in code, is the whole view. The adapter reads pagerOrgs on every call, so
     * it shows whatever list was copied last.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ViewPager2(requireContext()).also { viewPager ->
            pager = viewPager
            viewPager.adapter = object : FragmentStateAdapter(this) {
                override fun getItemCount(): Int = pagerOrgs.size
                // Item ids are the hash of the org id, so a card keeps its fragment when
                // favourites are reordered. containsItem uses the same formula; if the two
                // differed, the adapter would drop or keep the wrong fragments. ViewPager2 tags
                // each card "f" plus this id, and the tag lookups in this class rebuild that tag.
                override fun getItemId(position: Int): Long = pagerOrgs[position].orgId.hashCode().toLong()
                override fun containsItem(itemId: Long): Boolean = pagerOrgs.any { it.orgId.hashCode().toLong() == itemId }
                // A new card gets its organization when it is created; later updates reach it
                // through the organization update listener.
                override fun createFragment(position: Int): Fragment =
                    OrganizationCardFragment().apply { organization = pagerOrgs[position] }
            }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Every registration here has a matching unregister in onDestroyView, so adding a receiver
        // means adding both.
        BroadcastManager.registerReceiver(requireContext(), workflowReceiver, ACTION_EXECUTE_LOGIN_WORKFLOW)
        BroadcastManager.registerReceiver(requireContext(), favoritesReceiver, ACTION_CHANGE_FAVORITE_ORGS)
        BroadcastManager.registerReceiver(requireContext(), loginEventReceiver, ACTION_LOGIN_EVENT)
        BroadcastManager.registerReceiver(requireContext(), postSignupReceiver, ACTION_POST_SIGNUP_LOGIN)
        // One receiver handles all four settings actions and tells demo mode apart by the action.
        BroadcastManager.registerReceiver(requireContext(), appSettingsReceiver, IntentFilter().apply {
            listOf(MyChartManager.ACTION_INTERNAL_PHONEBOOK_CHANGED, MyChartManager.ACTION_CUSTOM_SERVER_STATUS_CHANGED,
                MyChartManager.ACTION_APP_REVIEW_MODE_CHANGED, MyChartManager.ACTION_DEMO_MODE_CHANGED).forEach(::addAction)
        })
        // Tied to the view's lifecycle, so the menu entry goes away with the view without explicit
        // cleanup.
        requireActivity().addMenuProvider(settingsMenu, viewLifecycleOwner)
        loginLiveModel.listenForOrgUpdates(orgUpdateListener)
        viewLifecycleOwner.lifecycleScope.launch {
            // The first load may use the cached phonebook, and the cards appear only after it
            // finishes.
            loadOrganizations(false)
            rebuildLoginPager()
        }
    }

    override fun onDestroyView() {
        BroadcastManager.unregisterReceiver(requireContext(), workflowReceiver)
        BroadcastManager.unregisterReceiver(requireContext(), favoritesReceiver)
        BroadcastManager.unregisterReceiver(requireContext(), loginEventReceiver)
        BroadcastManager.unregisterReceiver(requireContext(), postSignupReceiver)
        BroadcastManager.unregisterReceiver(requireContext(), appSettingsReceiver)
        // Dropped so the destroyed view is not kept; until a new view exists, rebuilds change only
        // pagerOrgs and start the configuration fetch.
        pager = null
        super.onDestroyView()
    }

    /** Loads the phonebook (again when [phonebookInvalidated]) into the login model. */
    suspend fun loadOrganizations(phonebookInvalidated: Boolean): LoginLiveModel.FetchResult =
        loginLiveModel.fetchOrganizations(context, phonebookInvalidated)

    /** In demo mode the phonebook lists the demo organizations: each becomes a favourite. */
    fun addDemoOrgsToFavorites() {
        // Returns without changes when the fragment is detached.
        val context = context ?: return
        // Every organization the phonebook lists becomes a favourite, and then the model's
        // favourite list is rebuilt.
        loginLiveModel.phonebookOrgs.forEach { OrganizationLoginHelper.addFavorite(context, it) }
        loginLiveModel.rebuildFavoriteOrgs()
    }

    /** Shows one card per favourite organization, in favourite order, and loads their login configurations. */
    fun rebuildLoginPager() {
        pagerOrgs = loginLiveModel.favoriteOrgs
        // The whole list is refreshed because pagerOrgs was replaced outright; the stable ids let
        // the adapter reuse existing cards.
        pager?.adapter?.notifyDataSetChanged()
        // Configurations are loaded for the favourites just shown.
        loginLiveModel.fetchConfigurationsForFavoriteOrgs(context)
    }

    /** The card at [index] of the pager, once the pager has made it (null when it does not within a second). */
    suspend fun getOrganizationCardFragmentAsync(index: Int): OrganizationCardFragment? {
        // An index out of range returns null at once; this includes -1 from indexOf when the org
        // is not a favourite.
        val org = pagerOrgs.getOrNull(index) ?: return null
        // Jumping to the page without animation makes the pager create the card. The loop then
        // polls for it 50 times, 20 ms apart, about 1000 ms in all.
        pager?.setCurrentItem(index, false)
        repeat(50) {
            (childFragmentManager.findFragmentByTag("f" + org.orgId.hashCode().toLong()) as? OrganizationCardFragment)?.let { return it }
            delay(20)
        }
        return null
    }

    /**
     * Runs a login workflow for its organization: token logins sign in at once; the other
     * workflows make the organization a favourite and show its card.
     */
    suspend fun executeLoginWorkflow(loginWorkflowData: LoginWorkflowData) {
        // An unknown org triggers one reload, which may use the cached phonebook; if the org is
        // still unknown, the workflow is dropped silently.
        if (loginLiveModel.getOrganization(loginWorkflowData.orgId) == null) loadOrganizations(false)
        val org = loginLiveModel.getOrganization(loginWorkflowData.orgId) ?: return
        when (val workflow = loginWorkflowData.workflow) {
            is LoginWorkflowData.Workflow.OAuthTokenLogin -> LoginHelper.performOAuthTokenLogin(org, workflow.token)
            is LoginWorkflowData.Workflow.CentralAccessTokenLogin -> LoginHelper.performCentralAccessTokenLogin(org, workflow.token)
            // Both card workflows add the org as a favourite, rebuild the list and the pager, then
            // bring its card to the front; the returned card is not used further here.
            LoginWorkflowData.Workflow.Standard, LoginWorkflowData.Workflow.OrgSelectInternal -> {
                context?.let { OrganizationLoginHelper.addFavorite(it, org) }
                loginLiveModel.rebuildFavoriteOrgs()
                rebuildLoginPager()
                getOrganizationCardFragmentAsync(pagerOrgs.indexOf(org))
            }
        }
    }

    companion object {
        /**
         * These action and extra names are shared with the senders in this companion and with
         * other screens, so changing a value breaks those broadcasts.
         */
        const val ACTION_EXECUTE_LOGIN_WORKFLOW =
            "com.brivitra.patientengagement.authentication.broadcast.LoginFragment#ACTION_EXECUTE_LOGIN_WORKFLOW"
        const val EXTRA_LOGIN_WORKFLOW_DATA = "LoginFragment.LoginWorkflowData"
        const val ACTION_LOGIN_EVENT = "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_LOGIN_EVENT"
        const val ACTION_CHANGE_FAVORITE_ORGS =
            "com.brivitra.patientengagement.authentication.broadcast.LoginFragment#ACTION_CHANGE_FAVORITE_ORGS"
        const val ACTION_POST_SIGNUP_LOGIN =
            "com.brivitra.patientengagement.authentication.broadcast.LoginFragment#ACTION_POST_SIGNUP_LOGIN"
        const val EXTRA_ORG_ID = "LoginFragment.orgId"
        const val EXTRA_POST_SIGNUP_DEEP_LINK = "LoginFragment.postSignupDeepLink"

        /** The last login event, kept for a login screen that was not listening when it was sent. */
        @Volatile
        var pendingLoginEvent: Intent? = null
            private set

        /** Asks the login screen to run [loginWorkflowData]'s login for its organization. */
        @JvmStatic
        fun launchLoginWorkflow(context: Context, loginWorkflowData: LoginWorkflowData) {
            // The workflow data travels as a Serializable extra, which the receiver reads back
            // with getSerializableExtra.
            BroadcastManager.sendBroadcast(context, Intent(ACTION_EXECUTE_LOGIN_WORKFLOW).putExtra(EXTRA_LOGIN_WORKFLOW_DATA, loginWorkflowData))
        }

        /** Asks the login screen to sign in to [orgId] as the account the sign-up page just made, then to open [deepLinkId] (may be null). */
        @JvmStatic
        fun launchPostSignupLogin(context: Context, orgId: String?, username: String?, loginToken: String?, deepLinkId: String?) {
            // Username and login token use the card's extra keys, so the card can read them from
            // the same intent. A null org id matches no card, so the broadcast is then ignored.
            BroadcastManager.sendBroadcast(context, Intent(ACTION_POST_SIGNUP_LOGIN).putExtra(EXTRA_ORG_ID, orgId)
                .putExtra(OrganizationCardFragment.EXTRA_USERNAME, username).putExtra(OrganizationCardFragment.EXTRA_LOGIN_TOKEN, loginToken)
                .putExtra(EXTRA_POST_SIGNUP_DEEP_LINK, deepLinkId))
        }

        @JvmStatic
        fun setPendingLoginEvent(loginEvent: Intent?) {
            // Passing null clears the pending event.
            pendingLoginEvent = loginEvent
        }
    }
}
