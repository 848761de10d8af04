package epic.mychart.android.library.onboarding

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.biometrics.BiometricManager
import android.view.ViewGroup
import android.widget.Button
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI.OnboardingStep
import com.brivitra.patientengagement.core.component.util.getOnboardingComponentAPI
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.stubs.StandInServer
import com.brivitra.patientengagement.stubs.device.AndroidKeyStoreStandIn
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport.idleUntil
import epic.mychart.android.library.springboard.StartTestSupport
import epic.mychart.android.library.utilities.DeviceSettingsStore
import epic.mychart.android.library.utilities.PreferenceStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** The login's terms and secondary-login steps, answered through the host bridge once signed in. */
@RunWith(RobolectricTestRunner::class)
class OnboardingStepActivityTest {
    private val server = StandInServer.start(0)

    @After
    fun stop() {
        StartTestSupport.logOut(server)
    }

    /**
     * Builds and shows the activity from [intent], then clicks the first Button among the direct
     * children of the content view's first child whose text equals [button]. Nested buttons are
     * not searched, so first() throws NoSuchElementException if the button sits deeper.
     */
    private fun answer(intent: Intent, button: String): OnboardingStepActivity {
        val activity = Robolectric.buildActivity(OnboardingStepActivity::class.java, intent).setup().get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<Button>().first { it.text == button }.performClick()
        return activity
    }

    @Test
    fun acceptedTermsAndEnabledBiometricsLetTheLoginGoOn() {
        val controller = StartTestSupport.launch(server)
        val context: Context = controller.get().application
        AndroidKeyStoreStandIn.install()
        // The shadow reports a strong biometric that can authenticate, so the secondary-login step
        // can take the biometric path.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
        StartTestSupport.logIn(controller, "nriley", "river-pass-1")
        val results = mutableListOf<String>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // Records each action as its suffix after "#ACTION_" plus the success extra. For
                // example, the terms action with the extra set to true becomes
                // "TERMS_AND_CONDITIONS_COMPLETE=true"; a missing extra reads as false.
                results += intent.action!!.substringAfter("#ACTION_") + "=" + intent.getBooleanExtra(LoginHelper.EXTRA_STEP_SUCCEEDED, false)
            }
        }
        val prefix = "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_"
        // One receiver listens for both actions, so the list keeps the order in which the
        // broadcasts arrived.
        BroadcastManager.registerReceiver(context, receiver, IntentFilter(prefix + "TERMS_AND_CONDITIONS_COMPLETE").apply { addAction(prefix + "SECONDARY_LOGIN_SETUP_COMPLETE") })
        val onboarding = getOnboardingComponentAPI()!!
        // Queues the two steps whose activities are answered below.
        onboarding.updateMidLoginOnboardingSteps(listOf(OnboardingStep.ORG_TERMS_CONDITIONS, OnboardingStep.SECONDARY_LOGIN_SETUP))

        // Accepting finishes the terms activity.
        assertTrue(answer(onboarding.getOrgTermsConditionsActivityIntent(context), "Accept").isFinishing)
        // The acceptance is stored under a key that carries the organization id 1001.
        assertTrue(PreferenceStore.getBoolean("Preference_OrgTermsAccepted_1001"))
        answer(onboarding.getSecondaryLoginSetupActivityIntent(context), "Use biometric login")
        // The biometric button only opens the prompt; the setup result comes after the shadow
        // prompt succeeds.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // The broadcasts need not arrive synchronously. This polls the looper until both are in,
        // for at most fifteen seconds, and the assert below then shows any shortfall.
        idleUntil { results.size == 2 }

        assertEquals(listOf("TERMS_AND_CONDITIONS_COMPLETE=true", "SECONDARY_LOGIN_SETUP_COMPLETE=true"), results)
        assertTrue(DeviceSettingsStore.isBiometricLoginEnabled("1001"))
        // Unregisters so the receiver does not outlive the test.
        BroadcastManager.unregisterReceiver(context, receiver)
    }
}
