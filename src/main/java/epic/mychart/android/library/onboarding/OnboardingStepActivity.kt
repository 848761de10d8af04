/*
 * Shows one login step on a screen built in code: a vertical column of an optional step counter, a
 * message, a hidden progress bar and one button per choice. It reports the step's outcome as a
 * local broadcast with a success flag, then finishes. The step arrives as an intent extra set by
 * makeIntent, and the counter comes from the steps the onboarding component last received. Every
 * way out of the screen ends in report, whose flag lets only one outcome through: a button, a
 * finished passcode, biometric, passkey or push setup, or simply closing it.
 */
package epic.mychart.android.library.onboarding

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper
import com.brivitra.patientengagement.authentication.passkey.PasskeyUtilities
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.PasskeyCreationResult
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI.SecondaryLoginMethod
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI.OnboardingStep
import com.brivitra.patientengagement.core.component.util.getMyChartRefComponentAPI
import com.brivitra.patientengagement.core.component.util.getOnboardingComponentAPI
import com.brivitra.patientengagement.core.general.CoreActivity
import com.brivitra.patientengagement.core.pushnotifications.IEnableDetailedPushCallback
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.AccountSettingsHelper
import epic.mychart.android.library.accountsettings.accountsettings.passcode.PasscodeCapturedWorkflowView
import epic.mychart.android.library.general.FeatureFlags
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.pushnotifications.PushNotificationRegistrar
import kotlinx.coroutines.launch

/**
 * One login step's screen: the organization's terms (accept or decline), secondary login setup
 * (biometrics, a passcode or a passkey) or push notification setup. Its outcome goes to the login as the
 * step's completion broadcast; leaving the terms unanswered declines them, leaving a setup skips it.
 */
class OnboardingStepActivity : CoreActivity() {

    /**
     * onCreate sets this from the intent. onDestroy checks isInitialized because onCreate finishes
     * before setting it when the extra is missing.
     */
    private lateinit var step: OnboardingStep
    private lateinit var root: LinearLayout
    private lateinit var message: TextView
    private lateinit var progress: ProgressBar
    /**
     * Set by the first report; later buttons, callbacks and onDestroy then send nothing.
     */
    private var reported = false

    /**
     * Hides the progress bar when the onboarding component sends ACTION_HIDE_LOADING. It is
     * registered only after progress exists.
     */
    private val hideLoading = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            progress.visibility = View.GONE
        }
    }

    /**
     * Registered as a property so that registration happens before the activity starts, as the
     * result API requires. Only a passcode setup that ends with RESULT_OK counts as success; a
     * cancelled setup leaves this screen open for another choice.
     */
    private val passcodeSetup = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) report(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or foreign extra ends the screen without a report, because step stays unset.
        step = intent.getSerializableExtra(EXTRA_STEP) as? OnboardingStep ?: return finish()
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // 16 dp in pixels, e.g. 32 at a density of 2.0.
        val padding = (16 * resources.displayMetrics.density).toInt()
        root.setPadding(padding, padding, padding, padding)
        val steps = (getOnboardingComponentAPI() as? OnboardingComponentAPI)?.midLoginSteps.orEmpty()
        // The counter shows only for a step the login listed. With steps [terms, push] and this
        // step push, the format gets 2 and 2.
        if (step in steps) root.addView(TextView(this).apply { text = getString(R.string.wp_onboarding_step_count, steps.indexOf(step) + 1, steps.size) })
        message = TextView(this).also { root.addView(it) }
        progress = ProgressBar(this).apply { visibility = View.GONE }.also { root.addView(it) }
        // Any step other than terms or secondary login, the push step included, shows push setup.
        when (step) {
            OnboardingStep.ORG_TERMS_CONDITIONS -> showTerms()
            OnboardingStep.SECONDARY_LOGIN_SETUP -> showSecondaryLoginSetup()
            else -> showPushSetup()
        }
        setContentView(root)
        BroadcastManager.registerReceiver(this, hideLoading, ACTION_HIDE_LOADING)
    }

    override fun onDestroy() {
        BroadcastManager.unregisterReceiver(this, hideLoading)
        // A screen closed without an answer still reports: terms as declined (false), and the
        // setup steps as skipped (true). isFinishing is false when the activity is only recreated,
        // as on rotation, so a recreation sends nothing.
        if (isFinishing && !reported && ::step.isInitialized) report(step != OnboardingStep.ORG_TERMS_CONDITIONS)
        super.onDestroy()
    }

    private fun showTerms() {
        setTitle(R.string.wp_onboarding_terms_title)
        val server = WebServer.current
        message.text = getString(R.string.wp_onboarding_terms_message, server?.organizationName ?: getString(R.string.app_name))
        val logoUrl = intent.getStringExtra("LogoURL")
        if (server != null && !logoUrl.isNullOrBlank()) {
            // Inserted at index 0 so the logo sits above the counter and the message. The download
            // needs the server's org id, so there is no logo without a server.
            val logo = ImageView(this).also { root.addView(it, 0) }
            AccountSettingsHelper.startDownloadTask(server.orgId, logoUrl) { _, bitmap -> logo.setImageBitmap(bitmap) }
        }
        addButton(R.string.wp_onboarding_terms_accept) {
            // The acceptance is recorded only when there is a server, yet the step still reports
            // success.
            server?.let { getMyChartRefComponentAPI()?.updateOrgTerms(it.orgId, true) }
            report(true)
        }
        addButton(R.string.wp_onboarding_terms_decline) { report(false) }
    }

    private fun showSecondaryLoginSetup() {
        setTitle(R.string.wp_onboarding_secondary_login_title)
        message.setText(R.string.wp_onboarding_secondary_login_message)
        // Without the ref component there are no methods, which leaves only the not-now button.
        val methods = getMyChartRefComponentAPI()?.getAvailableSecondaryLoginMethods(this).orEmpty()
        if (SecondaryLoginMethod.BIOMETRIC in methods) {
            addButton(R.string.wp_onboarding_use_biometrics) { enableBiometrics() }
        }
        if (SecondaryLoginMethod.PASSCODE in methods) {
            addButton(R.string.wp_passcode_setup_title) {
                passcodeSetup.launch(PasscodeCapturedWorkflowView.makeIntent(this, PasscodeCapturedWorkflowView.PasscodeSettingType.New))
            }
        }
        if (SecondaryLoginMethod.PASSKEY in methods) {
            addButton(R.string.wp_onboarding_create_passkey) { createPasskey() }
        }
        addButton(R.string.wp_onboarding_not_now) { report(true) }
    }

    private fun enableBiometrics() {
        getMyChartRefComponentAPI()?.enableBiometrics(object : IOnboardingComponentAPI.IOnEnableBiometricsListener {
            override fun onSucceeded() = report(true)

            // A failure keeps the screen open so that another method, or not now, can be chosen.
            override fun onFailed() = message.setText(R.string.wp_generic_badbiometricsecurityerror_report)
        })
    }

    private fun createPasskey() {
        // lifecycleScope cancels the creation when the screen is destroyed, so no result is
        // handled after that.
        lifecycleScope.launch {
            when (PasskeyUtilities.createPasskey(this@OnboardingStepActivity, FeatureFlags.getUserContext())) {
                PasskeyCreationResult.SUCCESS -> report(true)
                // An expired sign-in or a failure only changes the message; the step stays open.
                PasskeyCreationResult.AUTH_EXPIRATION -> message.setText(R.string.wp_onboarding_passkey_expired)
                PasskeyCreationResult.FAILURE -> message.setText(R.string.wp_onboarding_passkey_failed)
            }
        }
    }

    private fun showPushSetup() {
        setTitle(R.string.wp_account_settings_push_notification_title)
        message.setText(R.string.wp_account_settings_push_notification_description)
        addButton(R.string.wp_onboarding_turn_on) {
            // The bar stays visible until one of three things happens: success finishes the
            // screen, failure hides it, or the hide-loading broadcast arrives.
            progress.visibility = View.VISIBLE
            PushNotificationRegistrar.enableDetailedPush(this, FeatureFlags.getUserContext(), true, object : IEnableDetailedPushCallback {
                override fun onSuccess() = report(true)

                override fun onFailure() {
                    progress.visibility = View.GONE
                    message.setText(R.string.wp_onboarding_push_failed)
                }
            })
        }
        addButton(R.string.wp_onboarding_not_now) { report(true) }
    }

    private fun addButton(textRes: Int, onClick: () -> Unit) {
        root.addView(Button(this).apply {
            setText(textRes)
            setOnClickListener { onClick() }
        })
    }

    private fun report(succeeded: Boolean) {
        if (reported) return
        reported = true
        // getValue throws for a step that has no entry in STEP_ACTIONS, so every step this screen
        // can show needs one.
        BroadcastManager.sendLocalBroadcast(this, Intent(STEP_ACTIONS.getValue(step)).putExtra(LoginHelper.EXTRA_STEP_SUCCEEDED, succeeded))
        finish()
    }

    companion object {
        /**
         * Public so that the onboarding component can send it. This screen listens for it from
         * onCreate to onDestroy.
         */
        const val ACTION_HIDE_LOADING = "epic.mychart.android.library.onboarding.ACTION_HIDE_LOADING"
        private const val EXTRA_STEP = "OnboardingStepActivity#step"
        /**
         * Each completion action is this prefix plus a step name, and the login's receivers must
         * listen for exactly these strings.
         */
        private const val ACTION_PREFIX = "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_"
        private val STEP_ACTIONS = mapOf(
            OnboardingStep.ORG_TERMS_CONDITIONS to ACTION_PREFIX + "TERMS_AND_CONDITIONS_COMPLETE",
            OnboardingStep.SECONDARY_LOGIN_SETUP to ACTION_PREFIX + "SECONDARY_LOGIN_SETUP_COMPLETE",
            OnboardingStep.SELF_SUBMITTED_PUSH_NOTIFICATIONS_SETUP to ACTION_PREFIX + "PUSH_NOTIFICATION_SETUP_COMPLETE"
        )

        @JvmStatic
        fun makeIntent(context: Context, step: OnboardingStep): Intent =
            Intent(context, OnboardingStepActivity::class.java).putExtra(EXTRA_STEP, step)
    }
}
