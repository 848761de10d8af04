/*
 * Backs the onboarding component. It builds the intents that open one login step's screen and
 * relays the hide-loading signal to that screen by local broadcast. It keeps the list of steps the
 * current login has to show: the login pushes them in through updateMidLoginOnboardingSteps, and
 * the step screen reads them for its counter. It also stores four consent and update-override
 * times as text preferences. Each getter and setter pair goes through read and write with its own
 * key, so a time written by one setter is read back only by its own getter.
 */
package epic.mychart.android.library.onboarding

import android.content.Context
import android.content.Intent
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI.OnboardingStep
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import epic.mychart.android.library.utilities.PreferenceStore
import java.time.Instant
import java.time.format.DateTimeParseException

/**
 * Onboarding: the screens of the login steps (see [OnboardingStepActivity]) and the stored
 * consent times of the app's documents.
 */
class OnboardingComponentAPI : IOnboardingComponentAPI {

    /** The steps the current login has to show, as the login last gave them. */
    @Volatile
    var midLoginSteps: List<OnboardingStep> = emptyList()
        private set

    override fun getOrgTermsConditionsActivityIntent(context: Context): Intent =
        OnboardingStepActivity.makeIntent(context, OnboardingStep.ORG_TERMS_CONDITIONS)

    override fun getSecondaryLoginSetupActivityIntent(context: Context): Intent =
        OnboardingStepActivity.makeIntent(context, OnboardingStep.SECONDARY_LOGIN_SETUP)

    override fun getPushNotificationSetupActivityIntent(context: Context): Intent =
        OnboardingStepActivity.makeIntent(context, OnboardingStep.SELF_SUBMITTED_PUSH_NOTIFICATIONS_SETUP)

    override fun hideOnboardingLoadingIndicator(context: Context) =
        BroadcastManager.sendLocalBroadcast(context, OnboardingStepActivity.ACTION_HIDE_LOADING)

    override fun updateMidLoginOnboardingSteps(steps: List<OnboardingStep>) {
        // toList makes a new list, so later changes to the caller's list do not reach the steps
        // kept here.
        midLoginSteps = steps.toList()
    }

    /** Whether the login's steps hold [step]; it is taken out of them, so it is acted on once. */
    fun takeMidLoginStep(step: OnboardingStep) = (step in midLoginSteps).also { midLoginSteps = midLoginSteps - step }

    override fun getLastEulaConsentInstant() = read(KEY_EULA_CONSENT)

    override fun setLastEulaConsentInstant(instant: Instant?) = write(KEY_EULA_CONSENT, instant)

    override fun getLastEulaUpdateInstantOverride() = read(KEY_EULA_UPDATE_OVERRIDE)

    override fun setLastEulaUpdateInstantOverride(instant: Instant?) = write(KEY_EULA_UPDATE_OVERRIDE, instant)

    override fun getLastPrivacyPolicyConsentInstant() = read(KEY_PRIVACY_CONSENT)

    override fun setLastPrivacyPolicyConsentInstant(instant: Instant?) = write(KEY_PRIVACY_CONSENT, instant)

    override fun getLastPrivacyPolicyUpdateInstantOverride() = read(KEY_PRIVACY_UPDATE_OVERRIDE)

    override fun setLastPrivacyPolicyUpdateInstantOverride(instant: Instant?) = write(KEY_PRIVACY_UPDATE_OVERRIDE, instant)

    /**
     * A missing key and stored text that Instant.parse cannot read both give null, the same as a
     * value never set. write stores Instant.toString's ISO-8601 form, which parse reads back.
     */
    private fun read(key: String): Instant? = PreferenceStore.getString(key)?.let {
        try {
            Instant.parse(it)
        } catch (e: DateTimeParseException) {
            null
        }
    }

    /**
     * Null removes the key, so the next read gives null.
     */
    private fun write(key: String, instant: Instant?) =
        if (instant == null) PreferenceStore.remove(key) else PreferenceStore.putString(key, instant.toString())

    /**
     * If a key is renamed, the time stored under the old name is no longer read, and the getter
     * returns null until the time is set again.
     */
    private companion object {
        const val KEY_EULA_CONSENT = "Preference_LastEulaConsentInstant"
        const val KEY_EULA_UPDATE_OVERRIDE = "Preference_LastEulaUpdateInstantOverride"
        const val KEY_PRIVACY_CONSENT = "Preference_LastPrivacyPolicyConsentInstant"
        const val KEY_PRIVACY_UPDATE_OVERRIDE = "Preference_LastPrivacyPolicyUpdateInstantOverride"
    }
}
