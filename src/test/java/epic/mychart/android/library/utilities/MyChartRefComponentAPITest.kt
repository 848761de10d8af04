package epic.mychart.android.library.utilities

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper
import com.brivitra.patientengagement.authentication.models.LoadPhonebookEntriesResponse
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.stubs.StandInServer
import epic.mychart.android.library.R
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.general.FeatureFlags
import epic.mychart.android.library.prelogin.phonebook.PhonebookManager
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport
import epic.mychart.android.library.sharedmodel.OrganizationInfo
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The host bridge's own rules, with the bridge registered as the app registers it. */
@RunWith(RobolectricTestRunner::class)
class MyChartRefComponentAPITest {
    private lateinit var server: StandInServer
    private lateinit var context: Context
    private val api = MyChartRefComponentAPI()

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        context = PhonebookTestSupport.useCustomServer(server)
        ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.MyChartRef, api)
        ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Application, api)
    }

    @After
    fun tearDown() {
        idleUntil { !LoginHelper.alreadyLoggingIn }
        MyChartManager.applicationContext = context
        server.stop()
        FeatureFlags.setCurrentUser(null)
    }

    /** The app's configuration with some values changed, as a differently built app has them. */
    private fun configure(booleans: Map<Int, Boolean> = emptyMap(), strings: Map<Int, String> = emptyMap()) {
        val base = context.resources
        val resources = object : Resources(base.assets, base.displayMetrics, base.configuration) {
            override fun getBoolean(id: Int) = booleans[id] ?: base.getBoolean(id)
            override fun getString(id: Int) = strings[id] ?: base.getString(id)
        }
        MyChartManager.applicationContext = object : ContextWrapper(context) {
            override fun getResources() = resources
        }
    }

    @Test
    fun `a branded app before its configured expiry date or without one is not expired`() {
        configure(mapOf(R.bool.wp_config_branded_app to true), mapOf(R.string.wp_config_expiration_date to "2999-01-01T00:00:00Z"))
        assertFalse(api.isTestLibraryExpired())
        configure(mapOf(R.bool.wp_config_branded_app to true), mapOf(R.string.wp_config_expiration_date to ""))
        assertFalse(api.isTestLibraryExpired())
    }

    @Test
    fun `removing a favourite org clears its saved username and its place in the saved list`() {
        val north = PhonebookTestSupport.organization(PhonebookTestSupport.load(context).list, "1001")
        north.saveUsername("nriley")
        val saved = context.getSharedPreferences("_sys", Context.MODE_PRIVATE)
        saved.edit().putString("Preference_Webservers", "^1002^1001^1003").apply()

        api.removeFavoriteOrganization(context, "1001")

        assertEquals("", north.savedUsername)
        assertEquals("^1002^1003", saved.getString("Preference_Webservers", null))
    }

    @Test
    fun `the phonebook entries end with the custom server when one is set`() {
        configure(strings = mapOf(R.string.wp_phonebook_url to server.url("/phonebook.xml")))
        MyChartManager.getMyChartManager().customServerUrlValue = server.url("/custom")
        PhonebookManager.clearCache()
        var response: LoadPhonebookEntriesResponse? = null

        api.loadPhonebookEntries(MyChartManager.applicationContext) { response = it }
        idleUntil { response != null }

        val entries = response!!.phonebookEntries
        assertEquals(listOf("1001", "1002"), entries.dropLast(1).map { it.orgId })
        assertEquals("Custom Server", entries.last().organizationName)
    }

    @Test
    fun `the appointment details intent carries the appointment and organization ids`() {
        val north = PhonebookTestSupport.organization(PhonebookTestSupport.load(context).list, "1001")
        LoginHelper.performUsernamePasswordLogin(OrganizationLogin(north), "nriley", "river-pass-1", false)
        idleUntil { FeatureFlags.getPatientContext() != null }

        val intent = api.getAppointmentDetailIntent(FeatureFlags.getPatientContext(), context, "CSN-4471", "1001")!!

        val args = intent.getBundleExtra("ComponentActivity.fragmentArgs")!!
        assertEquals("CSN-4471", args.getString("FutureAppointmentFragment.id"))
        assertEquals("1001", args.getParcelable<OrganizationInfo>("FutureAppointmentFragment.organization")!!.organizationID)
    }
}
