package epic.mychart.android.library.onboarding

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI.OnboardingStep
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingStepActivityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val results = mutableListOf<Boolean>()

    private fun answerTerms(button: String): OnboardingStepActivity {
        BroadcastManager.registerReceiver(context, object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                results += intent.getBooleanExtra(LoginHelper.EXTRA_STEP_SUCCEEDED, false)
            }
        }, "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_TERMS_AND_CONDITIONS_COMPLETE")
        val api = OnboardingComponentAPI().also { ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Onboarding, it) }
        api.updateMidLoginOnboardingSteps(listOf(OnboardingStep.ORG_TERMS_CONDITIONS, OnboardingStep.SECONDARY_LOGIN_SETUP))
        val activity = Robolectric.buildActivity(OnboardingStepActivity::class.java, api.getOrgTermsConditionsActivityIntent(context)).setup().get()
        val root = root(activity)
        (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<Button>().first { it.text == button }.performClick()
        shadowOf(activity.mainLooper).idle()
        return activity
    }

    private fun root(activity: OnboardingStepActivity) =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout

    @Test
    fun acceptingTheTermsLetsTheLoginGoOn() {
        val activity = answerTerms("Accept")
        assertTrue(activity.isFinishing)
        assertEquals("Step 1 of 2", (root(activity).getChildAt(0) as TextView).text)
        assertEquals(listOf(true), results)
    }

    @Test
    fun decliningTheTermsFailsTheStep() {
        answerTerms("Decline")
        assertEquals(listOf(false), results)
    }
}
