/*
 * Checks the app's MyChartRefComponentAPI bridge as the app reaches it. setUp starts a server for
 * each test and points the custom server setting at it. tearDown waits for any login still
 * running, restores the application context that configure may have swapped, and signs out.
 * configure wraps the context so chosen boolean and string resources read differently, letting one
 * build act as another. Most tests sign in through the launcher and then call the bridge, reading
 * results from started intents, preferences and Robolectric shadows.
 */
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
import android.content.ComponentName
import android.content.IntentFilter
import android.net.Uri
import android.os.Parcel
import android.provider.MediaStore
import android.util.Base64
import androidx.activity.result.contract.ActivityResultContracts
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus
import com.brivitra.patientengagement.core.utilities.file.IOnDownloadFileListener
import com.brivitra.patientengagement.stubs.device.AndroidKeyStoreStandIn
import epic.mychart.android.library.appointments.Models.Appointment
import epic.mychart.android.library.customactivities.TitledWebViewActivity
import epic.mychart.android.library.externalaccounts.shared.healthdata.HealthDataStore
import epic.mychart.android.library.general.FeatureFlags
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment
import epic.mychart.android.library.testresults.TestResultDetailActivity
import epic.mychart.android.library.prelogin.organizationSelection.OrgSelectionActivity
import java.io.ByteArrayOutputStream
import java.security.KeyStore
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
import com.brivitra.patientengagement.core.component.util.getMyChartRefComponentAPI
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.utilities.AlertUtil
import epic.mychart.android.library.healthsummary.HealthSummaryFragment
import epic.mychart.android.library.medications.MedicationsFragment
import epic.mychart.android.library.springboard.MainScreenTestSupport
import epic.mychart.android.library.springboard.StartTestSupport
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.RobolectricTestRunner

/** The host bridge as the app reaches it: from the login cards, the login and the main screen. */
@RunWith(RobolectricTestRunner::class)
class MyChartRefComponentAPITest {
    private lateinit var server: StandInServer
    private lateinit var context: Context
    /**
     * A getter, so the bridge is looked up again and cast to the app's own class on every use.
     */
    private val api get() = getMyChartRefComponentAPI() as MyChartRefComponentAPI

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        context = PhonebookTestSupport.useCustomServer(server)
    }

    @After
    fun tearDown() {
        // Lets any login still running finish before cleanup; the result is not checked.
        idleUntil { !LoginHelper.alreadyLoggingIn }
        // Undoes configure before logging out, so later steps read the real resources.
        MyChartManager.applicationContext = context
        StartTestSupport.logOut(server)
    }

    /** The app's configuration with some values changed, as a differently built app has them. */
    private fun configure(booleans: Map<Int, Boolean> = emptyMap(), strings: Map<Int, String> = emptyMap()) {
        val base = context.resources
        // Only getBoolean and getString are overridden. An id missing from the maps falls back to
        // the real resources, so a boolean not in booleans reads as the app's own value.
        val resources = object : Resources(base.assets, base.displayMetrics, base.configuration) {
            override fun getBoolean(id: Int) = booleans[id] ?: base.getBoolean(id)
            override fun getString(id: Int) = strings[id] ?: base.getString(id)
        }
        // The wrapper becomes the application context the app reads, so later resource lookups
        // through it see the changed values.
        MyChartManager.applicationContext = object : ContextWrapper(context) {
            override fun getResources() = resources
        }
    }

    @Test
    fun `a branded app before its configured expiry date or without one is not expired`() {
        // An expiry still ahead and, next, an empty expiry must both leave the library unexpired.
        configure(mapOf(R.bool.wp_config_branded_app to true), mapOf(R.string.wp_config_expiration_date to "2999-01-01T00:00:00Z"))
        assertFalse(api.isTestLibraryExpired())
        configure(mapOf(R.bool.wp_config_branded_app to true), mapOf(R.string.wp_config_expiration_date to ""))
        assertFalse(api.isTestLibraryExpired())
    }

    @Test
    fun `the main screen opens billing and the clinical bridges`() {
        val controller = StartTestSupport.launch(server)
        controller.newIntent(StartTestSupport.logIn(controller, "nriley", "river-pass-1"))
        val all = MainScreenTestSupport.views(controller.get().window.decorView)
        // Each local helper searches the view list taken once after sign-in and finds the single
        // field or button whose text matches the resource.
        fun type(hint: Int, text: String) = all.filterIsInstance<EditText>().single { it.hint == context.getString(hint) }.setText(text)
        fun open(label: Int): Intent {
            all.filterIsInstance<Button>().single { it.text == context.getString(label) }.performClick()
            // Takes the intent the click started off the application's queue.
            return shadowOf(controller.get().application).nextStartedActivity
        }
        // Reads the web destination from the fragment arguments that a ComponentActivity intent
        // carries.
        fun page(label: Int) = open(label).getBundleExtra("ComponentActivity.fragmentArgs")!!
            .getParcelable<MyChartWebArgs>("MyChartWebViewFragment.KEY_WEBVIEW_ARGS")!!.destination
        fun screen(label: Int) = open(label).getStringExtra("ComponentActivity.fragmentClass")

        // Billing opens web destinations, while medications and the health summary open native
        // fragments.
        assertEquals(listOf("accounts", "patientestimates"), listOf(page(R.string.wp_feature_billing_accounts_list), page(R.string.wp_feature_patient_estimates)))
        assertEquals(MedicationsFragment::class.java.name, screen(R.string.wp_medications_title))
        assertEquals(HealthSummaryFragment::class.java.name, screen(R.string.wp_health_summary_title))
        type(R.string.wp_main_test_result_id, "LAB-2201")
        assertEquals("LAB-2201", open(R.string.wp_test_result_detail_title).getStringExtra("id"))
        type(R.string.wp_main_appointment_id, "CSN-4471")
        val args = open(R.string.wp_main_appointment_details).getBundleExtra("ComponentActivity.fragmentArgs")!!
        assertEquals("CSN-4471", args.getString("FutureAppointmentFragment.id"))
        // The appointment details carry the signed-in organization, 1001, beside the typed id.
        assertEquals("1001", args.getParcelable<OrganizationInfo>("FutureAppointmentFragment.organization")!!.organizationID)
    }

    private fun signIn() = StartTestSupport.launch(server).also { it.newIntent(StartTestSupport.logIn(it, "nriley", "river-pass-1")) }

    @Test
    fun `the community calls open the signed-in user's linked account`() {
        val controller = signIn()
        assertTrue(api.isAccountLinked)
        api.openAccountLink("https://portal.lakeside.example/visits")
        val browser = shadowOf(controller.get().application).nextStartedActivity
        assertEquals(TitledWebViewActivity::class.java.name, browser.component!!.className)
        assertEquals("https://portal.lakeside.example/visits", browser.getStringExtra("titled web url"))
        // Account management stays off until configure turns on the h2g actions flag, so the
        // bridge reads the resource at call time.
        assertFalse(api.canManageAccount())
        configure(mapOf(R.bool.wp_config_h2g_actions_available to true))
        assertTrue(api.canManageAccount())
        fun page(intent: Intent) = intent.getBundleExtra("ComponentActivity.fragmentArgs")!!
            .getParcelable<MyChartWebArgs>("MyChartWebViewFragment.KEY_WEBVIEW_ARGS")!!.destination
        // The community update intent and the account settings call both lead to the same web
        // destination.
        assertEquals("managemyaccount", page(api.getCommunityUpdateIntent(FeatureFlags.getPatientContext(), context, null)))
        api.openAccountSettings(controller.get())
        assertEquals("managemyaccount", page(shadowOf(controller.get().application).nextStartedActivity))
    }

    @Test
    fun `Health Connect asks for its permissions and syncs to the signed-in org`() {
        val controller = signIn()
        assertTrue(api.isHealthConnectAvailable)
        assertEquals(HealthConnectBackgroundAccessStatus.UNKNOWN, api.healthConnectAccessStatus)
        api.requestHealthConnectPermissions(controller.get(), false)
        // The request includes step reading; with nothing granted, the status moves from unknown
        // to declined.
        assertTrue("android.permission.health.READ_STEPS" in shadowOf(controller.get()).lastRequestedPermission.requestedPermissions)
        assertEquals(HealthConnectBackgroundAccessStatus.PERMISSION_DECLINED, api.healthConnectAccessStatus)
        // Granting only the background permission is enough for the status to read as granted.
        shadowOf(controller.get().application).grantPermissions("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND")
        assertEquals(HealthConnectBackgroundAccessStatus.GRANTED, api.healthConnectAccessStatus)
        api.setHealthConnectSyncEnabled(true)
        // Enabling sync stores data for the signed-in organization, 1001.
        assertTrue(HealthDataStore(context).hasDataForOrganization("1001"))
        api.showScanQrCodePrompt(controller.get())
        // Idling lets the prompt's dialog fragment attach before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val alert = controller.get().supportFragmentManager.fragments.filterIsInstance<AlertUtil.AlertDialogFragment>().single()
        (alert.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Confirming the prompt starts organization selection.
        assertEquals(OrgSelectionActivity::class.java.name, shadowOf(controller.get().application).nextStartedActivity.component!!.className)
    }

    @Test
    fun `the device stores keep what the bridge saves`() {
        signIn()
        // Only a known organization id is valid; an organization name is not.
        assertEquals(listOf(true, false), listOf(api.isValidOrgId("1001"), api.isValidOrgId("north")))
        // The secure session follows whose key was stored last: it is enabled after one user's key
        // and disabled after the other's.
        api.storeSessionKey("dmorgan")
        assertTrue(api.isSecureSessionEnabled)
        api.storeSessionKey("nriley")
        assertFalse(api.isSecureSessionEnabled)
        // As the expectation below shows, the user-level value ends up under 1002 and the
        // organization-level one under 1001.
        api.saveUserPreference(DeviceSettingsStore.KEY_ACCOUNT_ID, "NR-1002-07", true)
        api.saveOrgPreference(DeviceSettingsStore.KEY_ACCOUNT_ID, "NR-1001-01")
        assertEquals(listOf("NR-1001-01", "NR-1002-07"), listOf(api.getOrgSpecificValue("1001", false), api.getOrgSpecificValue("1002", false)))
        api.disableBiometrics()
        assertFalse(api.isBiometricLoginFeatureAvailable)
        // A passcode set through the biometric token sync is cleared by clearSecondaryLogin and,
        // separately, by clearLoginTokens.
        api.updateBiometricTokenAndSyncWithPasscodeToken("2468")
        assertTrue(api.isPasscodeSet)
        api.clearSecondaryLogin(context, null)
        assertFalse(api.isPasscodeSet)
        api.updateBiometricTokenAndSyncWithPasscodeToken("2468")
        api.clearLoginTokens()
        assertFalse(api.isPasscodeSet)
        // The key store replacement is installed before createTokenKey, so the alias can be
        // checked through KeyStore.
        AndroidKeyStoreStandIn.install()
        api.createTokenKey(context)
        assertTrue(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("MyChart_TokenKey"))
        // Thousands are grouped with a comma and both decimals are kept: 1234.50 becomes 1,234.50.
        assertEquals("1,234.50", api.formatCustomerValue("1234.50", true))
    }

    @Test
    fun `removing an organization's card keeps a saved organization whose id ends in its id`() {
        val saved = context.getSharedPreferences("_sys", Context.MODE_PRIVATE)
        // commit writes at once, so the saved list is in place before the launcher reads it.
        saved.edit().putString("Preference_Webservers", "21001^1001^").commit()
        val main = StartTestSupport.launch(server)
        PreferenceStore.putBoolean(MyChartManager.sPrefKeyDemoMode, false) // out of demo mode, whose reload saves every org
        // Taps the remove button on the first card; the confirmation that follows is an
        // AlertDialog, and its positive button confirms.
        StartTestSupport.click(StartTestSupport.cardView(main, StartTestSupport.firstCard(main)), context.getString(R.string.wp_login_remove_org_button))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The list is rewritten: 21001, whose digits end in 1001, stays, the removed 1001 is gone,
        // and 1002 and 1000 follow.
        assertTrue(idleUntil { saved.getString("Preference_Webservers", "") == "21001^1002^1000^" })
    }

    @Test
    fun `a file saved from a screen lands in Downloads and opens`() {
        val screen = MainScreenTestSupport.open(server, TestResultDetailActivity::class.java, "Test Result", "Test result ID", "LAB-2201").get()
        val saved = ByteArrayOutputStream()
        // The saved bytes go to the stream registered for the first Downloads item, so the test
        // can read them back.
        shadowOf(screen.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), saved)
        // Registered only to be passed to the bridge; its result is ignored.
        val launcher = screen.activityResultRegistry.register("save", ActivityResultContracts.StartActivityForResult()) {}
        val viewer = ComponentName("viewer", "Viewer")
        // A viewer for PDF content URIs is registered, so opening the saved file has an activity
        // to resolve to.
        shadowOf(screen.packageManager).run { addActivityIfNotPresent(viewer); addIntentFilterForActivity(viewer,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("application/pdf"); addDataScheme("content") }) }
        var result = ""
        api.saveFileToDevice(screen, launcher, "result.pdf", "application/pdf", "%PDF".toByteArray(), true, object : IOnDownloadFileListener {
            override fun onCancelled() { result = "cancelled" }
            override fun onFailure() { result = "failed" }
            override fun onSuccess() { result = "saved" }
        })
        // The listener is expected to have been called by the time saveFileToDevice returns.
        assertEquals("saved", result)
        assertEquals("%PDF", saved.toString())
        assertEquals("application/pdf", shadowOf(screen).nextStartedActivity.type)
    }

    @Test
    fun `location tracking and the monitored arrival reach the bridge`() {
        // Nobody is signed in here; tracking starts enabled and follows setLocationTracking both
        // ways.
        assertTrue(api.isLocationEnabled)
        api.setLocationTracking(false)
        assertFalse(api.isLocationEnabled)
        api.setLocationTracking(true)
        assertTrue(api.isLocationEnabled)
        assertEquals("", api.getMonitoredAppointmentCsn(context))
        // The appointment is parceled, marshalled and Base64-encoded into the arrival monitoring
        // preferences, the form the bridge reads back to find csn 9001.
        val parcel = Parcel.obtain()
        MonitoredForArrivalAppointment.fromAppointment(Appointment().apply { csn = "9001" }).writeToParcel(parcel, 0)
        context.getSharedPreferences("epic.mychart.android.library.arrivalmonitoring", Context.MODE_PRIVATE).edit()
            .putString("monitoredAppointment", Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP)).apply()
        assertEquals("9001", api.getMonitoredAppointmentCsn(context))
    }
}
