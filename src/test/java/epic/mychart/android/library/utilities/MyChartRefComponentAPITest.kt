package epic.mychart.android.library.utilities

import android.content.Context
import android.content.Intent
import android.content.ContextWrapper
import android.content.res.Resources
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper
import com.brivitra.patientengagement.stubs.StandInServer
import epic.mychart.android.library.R
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport
import epic.mychart.android.library.sharedmodel.OrganizationInfo
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.brivitra.patientengagement.authentication.login.fragments.LoginFragment
import com.brivitra.patientengagement.core.component.util.getMyChartRefComponentAPI
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.utilities.AlertUtil
import epic.mychart.android.library.healthsummary.HealthSummaryFragment
import epic.mychart.android.library.medications.MedicationsFragment
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.springboard.MainScreenTestSupport
import epic.mychart.android.library.springboard.StartTestSupport
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner

/** The host bridge as the app reaches it: from the login cards, the login and the main screen. */
@RunWith(RobolectricTestRunner::class)
class MyChartRefComponentAPITest {
    private lateinit var server: StandInServer
    private lateinit var context: Context
    private val api get() = getMyChartRefComponentAPI() as MyChartRefComponentAPI

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        context = PhonebookTestSupport.useCustomServer(server)
    }

    @After
    fun tearDown() {
        idleUntil { !LoginHelper.alreadyLoggingIn }
        MyChartManager.applicationContext = context
        StartTestSupport.logOut(server)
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
    fun `removing an org from its card clears its saved username`() {
        val controller = StartTestSupport.launch(server)
        val card = StartTestSupport.firstCard(controller)
        val login = controller.get().supportFragmentManager.fragments.single() as LoginFragment
        val north = login.loginLiveModel.favoriteOrgs.first().phonebookEntry as WebServer
        north.saveUsername("nriley")

        card.onRemoveOrgSelected(controller.get(), controller.get().supportFragmentManager, north.organizationName)
        shadowOf(Looper.getMainLooper()).idle()
        val alert = controller.get().supportFragmentManager.fragments.filterIsInstance<AlertUtil.AlertDialogFragment>().single()
        (alert.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        assertTrue(idleUntil { north.savedUsername == "" })
    }

    @Test
    fun `the main screen opens billing and the clinical bridges`() {
        val controller = StartTestSupport.launch(server)
        controller.newIntent(StartTestSupport.logIn(controller, "nriley", "river-pass-1"))
        val all = MainScreenTestSupport.views(controller.get().window.decorView)
        fun type(hint: Int, text: String) = all.filterIsInstance<EditText>().single { it.hint == context.getString(hint) }.setText(text)
        fun open(label: Int): Intent {
            all.filterIsInstance<Button>().single { it.text == context.getString(label) }.performClick()
            return shadowOf(controller.get().application).nextStartedActivity
        }
        fun page(label: Int) = open(label).getBundleExtra("ComponentActivity.fragmentArgs")!!
            .getParcelable<MyChartWebArgs>("MyChartWebViewFragment.KEY_WEBVIEW_ARGS")!!.destination
        fun screen(label: Int) = open(label).getStringExtra("ComponentActivity.fragmentClass")

        assertEquals(listOf("accounts", "patientestimates"), listOf(page(R.string.wp_feature_billing_accounts_list), page(R.string.wp_feature_patient_estimates)))
        assertEquals(MedicationsFragment::class.java.name, screen(R.string.wp_medications_title))
        assertEquals(HealthSummaryFragment::class.java.name, screen(R.string.wp_health_summary_title))
        type(R.string.wp_main_test_result_id, "LAB-2201")
        assertEquals("LAB-2201", open(R.string.wp_test_result_detail_title).getStringExtra("id"))
        type(R.string.wp_main_appointment_id, "CSN-4471")
        val args = open(R.string.wp_main_appointment_details).getBundleExtra("ComponentActivity.fragmentArgs")!!
        assertEquals("CSN-4471", args.getString("FutureAppointmentFragment.id"))
        assertEquals("1001", args.getParcelable<OrganizationInfo>("FutureAppointmentFragment.organization")!!.organizationID)
    }
}
