package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import android.content.DialogInterface
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.authentication.login.models.MyChartUser
import com.brivitra.patientengagement.core.utilities.AlertUtil
import com.brivitra.patientengagement.stubs.device.AndroidKeyStoreStandIn
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsView
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.general.FeatureFlags
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.utilities.DeviceSettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class BiometricSettingTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun clickPositive(activity: FragmentActivity) {
        val alert = activity.supportFragmentManager.fragments.filterIsInstance<AlertUtil.AlertDialogFragment>().last()
        (alert.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun biometricRow(view: AccountSettingsView) = view.viewModel.rows.value!!.filterIsInstance<BiometricSetting>().single()

    @Test
    fun switchOnAsksForBiometricAndStoresSecretSwitchOffForgetsIt() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        MyChartManager.applicationContext = app
        AndroidKeyStoreStandIn.install()
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
        WebServer.current = WebServer().apply { setOrgId("1001") }
        FeatureFlags.setCurrentUser(MyChartUser().apply { username = "nriley" })

        val activity = Robolectric.buildActivity(ComponentActivity::class.java,
            ComponentActivity.makeIntent(app, AccountSettingsView())).setup().get()
        val view = activity.supportFragmentManager.fragments.filterIsInstance<AccountSettingsView>().single()
        val off = biometricRow(view)
        assertFalse(off.checkedState().value!!)

        off.onSwitchChanged(view, true)
        idle()
        clickPositive(activity)
        assertTrue(view.viewModel.loading.value!!)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()

        assertFalse(view.viewModel.loading.value!!)
        assertTrue(DeviceSettingsStore.hasDeviceSecret())
        assertTrue(DeviceSettingsStore.isBiometricLoginEnabled("1001"))
        assertEquals("nriley", DeviceSettingsStore.getSavedUsername())
        val on = biometricRow(view)
        assertTrue(on.checkedState().value!!)

        on.onSwitchChanged(view, false)
        idle()
        clickPositive(activity)
        assertFalse(on.checkedState().value!!)
        assertFalse(DeviceSettingsStore.hasDeviceSecret())
        assertFalse(DeviceSettingsStore.isBiometricEnabled())
    }
}
