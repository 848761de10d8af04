/*
 * Drives the push-notification row of account settings with notifications initially off at the
 * system level. A PushTokenStandIn is installed as the token provider before the screen opens, and
 * the provider is reset to null after each test along with the logout. In the first flow, the link
 * asks for POST_NOTIFICATIONS, the permission is granted, and the device is registered with the
 * server with its token, user and enabled flag; a second tap then sends the user to the system
 * notification settings through a dialog. In the second flow, the permission is denied, the system
 * settings open, and resuming with notifications allowed registers the device.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.Manifest
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.brivitra.patientengagement.stubs.StandInServer
import com.brivitra.patientengagement.stubs.device.PushTokenStandIn
import epic.mychart.android.library.accountsettings.AccountSettingsHelper
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport.idleUntil
import epic.mychart.android.library.springboard.MainScreenTestSupport.open
import epic.mychart.android.library.springboard.MainScreenTestSupport.views
import epic.mychart.android.library.utilities.DeviceSettingsStore
import epic.mychart.android.library.springboard.StartTestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The push row of the account settings opened from the main screen, with the device's push service stand-in. */
@RunWith(RobolectricTestRunner::class)
class PushNotificationSettingTest {
    private val server = StandInServer.start(0)

    @After fun stop() {
        StartTestSupport.logOut(server)
        AccountSettingsHelper.setPushTokenProvider(null)
    }

    @Test
    fun switchOnAsksForThePermissionAndRegistersTheDeviceWithTheServerSwitchOffOpensNotificationSettings() {
        // The provider has to be in place before the screen opens, so the row gets its token from
        // it.
        AccountSettingsHelper.setPushTokenProvider(PushTokenStandIn())
        val screen = open(server, ComponentActivity::class.java, "Account settings").get()
        val notifications = shadowOf(screen.getSystemService(NotificationManager::class.java))
        // Notifications are reported as disabled, so the row starts unchecked and the link starts
        // the permission request.
        notifications.setNotificationsEnabled(false)
        val push = { views(screen.window.decorView).filterIsInstance<CompoundButton>().single { it.text == "Push notifications" } }
        // Not self-submitted: the row's switch only shows the state; its link changes it.
        val link = { views(push().parent as View).single { it is TextView && it.text == "Change this setting" && it.isShown } }
        // runCatching absorbs the exceptions that single() throws until the row is on screen; then
        // the switch must be unchecked and disabled.
        assertTrue(idleUntil { runCatching { !push().isChecked && !push().isEnabled }.getOrDefault(false) })

        link().performClick()
        // The system asks; the user allows notifications.
        val asked = shadowOf(screen).lastRequestedPermission
        // Exactly one permission is requested, and it is the notification permission.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        shadowOf(screen.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The grant and the enabled state are set before the result is delivered, because the
        // handler may check them when it runs.
        notifications.setNotificationsEnabled(true)
        // Robolectric does not answer permission requests itself, so the result is delivered by
        // hand with the code the screen used.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The device counts as registered once the server holds an entry under the registration id
        // stored on the device.
        assertTrue(idleUntil { server.devices().device(DeviceSettingsStore.getDevice().getRegistrationId()) != null })
        assertTrue(idleUntil { push().isChecked })
        val device = DeviceSettingsStore.getDevice()
        val registered = server.devices().device(device.getRegistrationId())!!
        assertEquals(device.getPushToken(), registered["pushToken"])
        assertEquals("NR-1001-01", registered["userId"])
        // The registered entry must carry the device's own push token, the user id and pushEnabled
        // = true.
        assertEquals(true, registered["pushEnabled"])

        // Turning off is done in the system's notification settings.
        link().performClick()
        // Idling lets the confirmation dialog show before its positive button is pressed.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Confirming leaves the app for the system's per-app notification settings screen.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(screen).nextStartedActivity.action)
    }

    @Test
    fun refusedTheRowOpensNotificationSettingsAndComingBackWithNotificationsAllowedRegistersTheDevice() {
        AccountSettingsHelper.setPushTokenProvider(PushTokenStandIn())
        // The controller is kept so that the screen can be paused and resumed later.
        val controller = open(server, ComponentActivity::class.java, "Account settings")
        val screen = controller.get()
        val notifications = shadowOf(screen.getSystemService(NotificationManager::class.java))
        notifications.setNotificationsEnabled(false)
        val push = { views(screen.window.decorView).filterIsInstance<CompoundButton>().single { it.text == "Push notifications" } }
        assertTrue(idleUntil { runCatching { !push().isChecked }.getOrDefault(false) })

        views(push().parent as View).single { it is TextView && it.text == "Change this setting" && it.isShown }.performClick()
        val asked = shadowOf(screen).lastRequestedPermission
        // A denial opens the system notification settings straight away, with no dialog in
        // between.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(screen).nextStartedActivity.action)
        // The user allows notifications there and comes back.
        notifications.setNotificationsEnabled(true)
        // Pausing and resuming stands for the user coming back from settings; the row then sees
        // notifications enabled and registers the device.
        controller.pause().resume()
        assertTrue(idleUntil { push().isChecked })
        assertEquals("NR-1001-01", server.devices().device(DeviceSettingsStore.getDevice().getRegistrationId())!!["userId"])
    }
}
