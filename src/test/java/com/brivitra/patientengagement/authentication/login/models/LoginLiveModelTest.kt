package com.brivitra.patientengagement.authentication.login.models

import android.app.Application
import android.content.Context
import android.os.Looper
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication
import com.brivitra.patientengagement.authentication.models.LoadPhonebookEntriesResponse
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.model.LiveModel
import com.brivitra.patientengagement.core.mychartcentral.MyChartCentralPreloginConfig
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener
import com.brivitra.patientengagement.stubs.StandInServer
import epic.mychart.android.library.customobjects.ErrorResponse
import epic.mychart.android.library.customobjects.PhonebookEntryList
import epic.mychart.android.library.prelogin.phonebook.PhonebookManager
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport
import epic.mychart.android.library.utilities.DeviceSettingsStore
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A host bridge test double: it loads the phonebook through the program's PhonebookManager, as
 * MyChartRefComponentAPI does, and answers false/null to everything else.
 */
fun hostBridge(): IComponentAPI = Proxy.newProxyInstance(
    IComponentAPI::class.java.classLoader,
    arrayOf(IMyChartRefComponentAPI::class.java, IAuthenticationComponentHostingApplication::class.java)
) { _, method, args ->
    when (method.name) {
        "loadPhonebookEntries" -> {
            @Suppress("UNCHECKED_CAST") val listener = args[1] as OnWebServiceCompleteListener<LoadPhonebookEntriesResponse>
            PhonebookManager.loadPhonebook(args[0] as Context, object : PhonebookManager.PhonebookLoadCallback {
                override fun onPhonebookLoadFailed(errorResponse: ErrorResponse) = listener.onWebServiceComplete(null)
                override fun onPhonebookLoaded(entryList: PhonebookEntryList, fromCache: Boolean, sourceChanged: Boolean) =
                    listener.onWebServiceComplete(LoadPhonebookEntriesResponse(ArrayList(entryList.entries), fromCache, sourceChanged))
            })
            null
        }
        else -> if (method.returnType == Boolean::class.javaPrimitiveType) false else null
    }
} as IComponentAPI

/** Runs [block] in a coroutine while the main looper delivers the phonebook callbacks. */
fun <T> runWithLooper(block: suspend () -> T): T {
    val job = GlobalScope.async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { block() }
    val deadline = System.currentTimeMillis() + 10_000
    while (!job.isCompleted && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    @Suppress("OPT_IN_USAGE") return job.getCompleted()
}

@RunWith(RobolectricTestRunner::class)
class LoginLiveModelTest {
    private lateinit var server: StandInServer

    @Before
    fun start() {
        server = StandInServer.start(0)
        ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.MyChartRef, hostBridge())
    }

    @After
    fun stop() = server.stop()

    @Test
    fun fetchOrganizationsGivesTheOrgCardsAndTheFavouritesInSavedOrder() {
        val context = PhonebookTestSupport.useCustomServer(server)
        DeviceSettingsStore.addSavedOrg(context, "1002")
        DeviceSettingsStore.addSavedOrg(context, "1001")
        val model = LoginLiveModel(context as Application)

        assertEquals(LoginLiveModel.FetchResult.SUCCESS, runWithLooper { model.fetchOrganizations(context) })
        assertEquals(LiveModel.LoadingStatus.SUCCESS, model.loadingStatus)
        assertEquals(listOf("1001", "1002"), model.phonebookOrgs.map { it.orgId })
        assertEquals("North River Health", model.getOrganization("1001")?.phonebookEntry?.organizationName)
        assertEquals(listOf("1002", "1001"), model.favoriteOrgs.map { it.orgId })
    }

    @Test
    fun setOrganizationBuildsTheCardAndChangeModeAndBackMoveBetweenModes() {
        val context = PhonebookTestSupport.useCustomServer(server)
        val entries = PhonebookTestSupport.load(context).list
        val north = PhonebookTestSupport.organization(entries, "1001")
        // North River is live on MyChart Central (Lakeside's entry stands for Central here).
        north.preloginConfig = MyChartCentralPreloginConfig(PhonebookTestSupport.organization(entries, "1002"), null, null)
        val org = OrganizationLogin(north).apply { preloginFeatures = PreloginFeatures(setOf(SupportedPreloginFeatures.MYCHART_EPIC_PRELOGIN_MYCHART_CENTRAL)) }
        val model = OrganizationCardViewModel()

        model.setOrganization(context, org)
        val card = model.uiState.value
        assertEquals("North River Health", card.orgName)
        assertEquals("RiverChart username", card.usernameLabel)
        assertTrue(card.isLiveOnMyChartCentral && card.hasSupportOptions)
        assertEquals(LoginMode.OneField, card.loginMode)

        model.setLoginMode(context, LoginMode.EpicID)
        model.handleChangeMode(context)
        assertEquals(LoginMode.Local, model.uiState.value.loginMode)
        model.onBackPressed(context)
        assertEquals(LoginMode.OneField, model.uiState.value.loginMode)
    }
}
