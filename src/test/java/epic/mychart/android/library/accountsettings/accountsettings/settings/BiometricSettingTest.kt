package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.DialogInterface
import android.hardware.biometrics.BiometricManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentActivity
import com.brivitra.patientengagement.core.utilities.AlertUtil
import com.brivitra.patientengagement.stubs.StandInServer
import com.brivitra.patientengagement.stubs.device.AndroidKeyStoreStandIn
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsView
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport.idleUntil
import epic.mychart.android.library.springboard.StartTestSupport.launch
import epic.mychart.android.library.springboard.StartTestSupport.logIn
import epic.mychart.android.library.springboard.StartTestSupport.logOut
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper

/** J7: the biometric row of account settings, opened from the main screen after a password login. */
@RunWith(RobolectricTestRunner::class)
class BiometricSettingTest {
    private val server = StandInServer.start(0)

    @After
    fun stop() {
        BiometricHelper.clearAllSecondaryLogin(RuntimeEnvironment.getApplication())
        logOut(server)
    }

    private fun clickPositive(activity: FragmentActivity) {
        ShadowLooper.idleMainLooper()
        val alert = activity.supportFragmentManager.fragments.filterIsInstance<AlertUtil.AlertDialogFragment>().last()
        (alert.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun withText(root: View, text: String): View = ArrayList<View>().also { root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.single()

    @Test
    fun switchOnAsksForBiometricAndStoresSecretSwitchOffForgetsIt() {
        AndroidKeyStoreStandIn.install()
        val main = launch(server)
        main.newIntent(logIn(main, "nriley", "river-pass-1"))
        Shadow.extract<ShadowBiometricManager>(main.get().application.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
        withText(main.get().window.decorView, main.get().getString(R.string.wp_main_account_settings)).performClick()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup().get()
        val view = activity.supportFragmentManager.fragments.filterIsInstance<AccountSettingsView>().single()
        val switch = { withText(view.requireView(), activity.getString(R.string.wp_account_settings_use_biometrics_title)) as SwitchCompat }
        assertFalse(switch().isChecked)

        switch().performClick()
        clickPositive(activity)
        assertTrue(view.viewModel.loading.value!!)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idleUntil { view.viewModel.loading.value == false }
        assertTrue(DeviceSettingsStore.hasDeviceSecret() && DeviceSettingsStore.isBiometricLoginEnabled("1001"))
        assertEquals("nriley", DeviceSettingsStore.getSavedUsername())
        assertTrue(switch().isChecked)

        switch().performClick()
        clickPositive(activity)
        assertFalse(switch().isChecked || DeviceSettingsStore.hasDeviceSecret() || DeviceSettingsStore.isBiometricEnabled())
    }
}
