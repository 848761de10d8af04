package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.brivitra.patientengagement.authentication.login.models.MyChartUser
import com.brivitra.patientengagement.stubs.StandInServer
import com.brivitra.patientengagement.stubs.device.PushTokenStandIn
import com.google.gson.Gson
import epic.mychart.android.library.accountsettings.AccountSettingsHelper
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsView
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.general.FeatureFlags
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport
import epic.mychart.android.library.utilities.DeviceSettingsStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PushNotificationSettingTest {

    private val server = StandInServer.start(0)

    @After
    fun stop() = server.stop()

    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun switchOnRegistersTheDeviceWithTheServerSwitchOffOpensNotificationSettings() {
        val context: Context = PhonebookTestSupport.useCustomServer(server)
        WebServer.current = PhonebookTestSupport.organization(PhonebookTestSupport.load(context).list, "1001")
        FeatureFlags.setCurrentUser(Gson().fromJson("""{"username":"nriley","accountId":"NR-1001-01"}""", MyChartUser::class.java))
        AccountSettingsHelper.setPushTokenProvider(PushTokenStandIn())

        val activity = Robolectric.buildActivity(ComponentActivity::class.java,
            ComponentActivity.makeIntent(context, AccountSettingsView())).setup().get()
        val view = activity.supportFragmentManager.fragments.filterIsInstance<AccountSettingsView>().single()
        val row = view.viewModel.rows.value!!.filterIsInstance<PushNotificationSetting>().single()
        assertFalse(row.checkedState().value!!)

        row.onSwitchChanged(view, true)
        waitFor { view.viewModel.loading.value == false }

        val device = DeviceSettingsStore.getDevice()
        assertTrue(PushNotificationSetting.isPushEnabled(context, view.viewModel))
        val registered = server.devices().device(device.getRegistrationId())!!
        assertEquals(device.getPushToken(), registered["pushToken"])
        assertEquals("NR-1001-01", registered["userId"])
        assertEquals(true, registered["pushEnabled"])

        // This build is not self-submitted: turning off is done in the system's notification settings.
        row.onSwitchChanged(view, false)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
