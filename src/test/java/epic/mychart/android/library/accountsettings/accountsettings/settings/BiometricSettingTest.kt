/*
 * Runs one long scenario across three logins against a StandInServer, sharing device state that
 * outlives each logout: keystore entries, biometric tokens and the saved passcode. The first login
 * turns the biometric switch on through a confirmation dialog and a faked prompt. A relaunch then
 * signs in from the login card by biometrics, and the switch is turned off. A passcode is saved, a
 * wrong one is rejected with a toast, and the right one signs in. The helpers find views by their
 * visible text and rebuild each started activity by hand, because Robolectric only records started
 * intents.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.DialogInterface
import android.hardware.biometrics.BiometricManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentActivity
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI
import com.brivitra.patientengagement.core.component.util.getMyChartRefComponentAPI
import com.brivitra.patientengagement.core.utilities.AlertUtil
import com.brivitra.patientengagement.stubs.StandInServer
import com.brivitra.patientengagement.stubs.device.AndroidKeyStoreStandIn
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsView
import epic.mychart.android.library.accountsettings.accountsettings.passcode.PasscodeCapturedWorkflowView
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.general.FeatureFlags
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport.idleUntil
import epic.mychart.android.library.springboard.DeepLinkMainActivity
import epic.mychart.android.library.springboard.MainScreenTestSupport
import epic.mychart.android.library.springboard.StartTestSupport.cardView
import epic.mychart.android.library.springboard.StartTestSupport.click
import epic.mychart.android.library.springboard.StartTestSupport.firstCard
import epic.mychart.android.library.springboard.StartTestSupport.launch
import epic.mychart.android.library.springboard.StartTestSupport.logIn
import epic.mychart.android.library.springboard.StartTestSupport.logOut
import epic.mychart.android.library.springboard.StartTestSupport.text
import epic.mychart.android.library.utilities.BiometricHelper
import epic.mychart.android.library.utilities.DeviceSettingsStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The biometric row of account settings turned on after a password login, a biometric login from the card, the row turned off, then a wrong passcode and a passcode login. */
@RunWith(RobolectricTestRunner::class)
class BiometricSettingTest {
    private val server = StandInServer.start(0)

    @After
    fun stop() {
        // Secondary logins are cleared before logOut so that saved tokens and the passcode do not
        // carry into a later test.
        BiometricHelper.clearAllSecondaryLogin(RuntimeEnvironment.getApplication())
        logOut(server)
    }

    private fun clickPositive(activity: FragmentActivity) {
        // Idling first lets the dialog fragment be attached, and last() picks the most recent
        // alert if older ones are still held.
        ShadowLooper.idleMainLooper()
        val alert = activity.supportFragmentManager.fragments.filterIsInstance<AlertUtil.AlertDialogFragment>().last()
        (alert.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * single() fails when no view, or more than one view, shows the text, so labels must be unique
     * on screen.
     */
    private fun withText(root: View, text: String): View = ArrayList<View>().also { root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.single()

    /** Account settings, opened by the main screen's button. */
    private fun settings(main: ActivityController<DeepLinkMainActivity>): AccountSettingsView {
        withText(main.get().window.decorView, main.get().getString(R.string.wp_main_account_settings)).performClick()
        // The click only records the intent, so the account settings activity is built from it and
        // set up here.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup().get()
        return activity.supportFragmentManager.fragments.filterIsInstance<AccountSettingsView>().single()
    }

    @Test
    fun theBiometricRowGetsADeviceTokenThatSignsInByBiometricThenByPasscode() {
        // The keystore replacement is installed before any screen could create a key.
        AndroidKeyStoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        // The biometric manager reports strong biometrics as available, so the switch can proceed
        // to a prompt.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
        val main = launch(server)
        main.newIntent(logIn(main, "nriley", "river-pass-1"))
        var view = settings(main)
        // The lambda looks the switch up on every call and reads the var view, so after view is
        // reassigned it finds the switch on the second settings screen.
        val switch = { withText(view.requireView(), app.getString(R.string.wp_account_settings_use_biometrics_title)) as SwitchCompat }
        assertFalse(switch().isChecked)
        switch().performClick()
        clickPositive(view.requireActivity())
        // loading stays true while the prompt is unanswered and turns false once the success has
        // been handled.
        assertTrue(view.viewModel.loading.value!!)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idleUntil { view.viewModel.loading.value == false }
        assertTrue(switch().isChecked && DeviceSettingsStore.biometricTokenExists("1001"))
        assertEquals("nriley", DeviceSettingsStore.getDeviceTokenLoginUsername("1001"))

        getApplicationComponentAPI()!!.logout(app) {}
        // Drains every intent queued by the first login, so the later peek sees only what the
        // biometric login starts.
        while (shadowOf(app).nextStartedActivity != null) Unit // the screens the first login opened
        val next = launch(server)
        val card = firstCard(next)
        assertTrue(card.uiState.value.hasBiometricsSetUp)
        // Only biometrics were set up, so the card offers no passcode option yet.
        assertFalse(app.getString(R.string.wp_login_passcode_title) in text(cardView(next, card))) // no passcode was saved
        click(next.get().window.decorView, app.getString(R.string.wp_onboarding_use_biometrics))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // A successful biometric login shows up as a started activity, which is then delivered to
        // the new main screen.
        assertTrue(idleUntil { shadowOf(app).peekNextStartedActivity() != null })
        assertEquals("nriley", FeatureFlags.getCurrentUser()?.username)
        next.newIntent(shadowOf(app).nextStartedActivity)
        view = settings(next)
        assertTrue(switch().isChecked)
        switch().performClick()
        clickPositive(view.requireActivity())
        // Turning the switch off must clear the switch, the device secret and the biometric flag
        // together; any one left set fails the test.
        assertFalse(switch().isChecked || DeviceSettingsStore.hasDeviceSecret() || DeviceSettingsStore.isBiometricEnabled())

        val passcode = Robolectric.buildActivity(PasscodeCapturedWorkflowView::class.java, getMyChartRefComponentAPI()!!.getPasscodeOnboardingIntent(app)).setup().get()
        // Every text field gets "2468" and every button is clicked, so the passcode is entered in
        // each field that asks for it before submitting.
        MainScreenTestSupport.views(passcode.window.decorView).forEach { (it as? EditText)?.setText("2468"); (it as? Button)?.performClick() }
        assertTrue(idleUntil { passcode.isFinishing })
        getApplicationComponentAPI()!!.logout(app) {}
        val last = launch(server)
        // After a relaunch the card reads the saved passcode and offers it.
        assertTrue(idleUntil { firstCard(last).uiState.value.hasPasscodeSetUp })
        fun enterPasscode(passcode: String) {
            click(last.get().window.decorView, app.getString(R.string.wp_login_passcode_title))
            // The passcode dialog appears asynchronously, so the test waits until it is showing
            // before it fills it in.
            idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            MainScreenTestSupport.views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(passcode)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
        }
        enterPasscode("1357")
        // "1357" is not the saved "2468", so the login is refused with the incorrect-passcode
        // toast.
        assertEquals(app.getString(R.string.wp_login_passcode_incorrect), ShadowToast.getTextOfLatestToast())
        enterPasscode("2468")
        // Both conditions matter: the user must be signed in and the login flow must have
        // finished.
        assertTrue(idleUntil { FeatureFlags.getCurrentUser()?.username == "nriley" && !LoginHelper.alreadyLoggingIn })
    }
}
