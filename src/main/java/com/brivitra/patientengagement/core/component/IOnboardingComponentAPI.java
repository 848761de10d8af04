/*
 * Declares onboarding's steps, the intents of three of its setup screens, and the stored consent
 * and update times of the EULA and the privacy policy. The host passes the steps a login still
 * needs to updateMidLoginOnboardingSteps and can hide the loading indicator shown over the current
 * step. Biometric results come back through IOnEnableBiometricsListener, which has one callback
 * for success and one for failure.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import java.time.Instant;
import java.util.List;

/**
 * Component API of onboarding, with the listeners through which the host reports terms, account and
 * biometric results to it.
 */
public interface IOnboardingComponentAPI extends IComponentAPI {

    /** The onboarding steps a login can need before the home screen. */
    enum OnboardingStep {
        TWO_FACTOR_ENROLLMENT,
        REQUIRED_PASSWORD_RESET,
        ORG_TERMS_CONDITIONS,
        SECONDARY_LOGIN_SETUP,
        SELF_SUBMITTED_PUSH_NOTIFICATIONS_SETUP,
        HOME_PAGE_WELCOME,
        BLE_PERMISSIONS,
        BLE_SCANNING,
        BLE_DEVICE_CONNECTED
    }

    /**
     * Intents for three of the steps above: organization terms, secondary login setup and push
     * notification setup.
     */
    Intent getOrgTermsConditionsActivityIntent(Context context);

    Intent getSecondaryLoginSetupActivityIntent(Context context);

    Intent getPushNotificationSetupActivityIntent(Context context);

    /** Hides the loading indicator that onboarding shows over its current step. */
    void hideOnboardingLoadingIndicator(Context context);

    /** The steps the current login still has to show. */
    void updateMidLoginOnboardingSteps(List<OnboardingStep> steps);

    // Stored document (EULA, privacy policy) times: when the user last consented, and a debug
    // override of when the document was last updated. Null when none is stored.

    Instant getLastEulaConsentInstant();

    /**
     * Stores the time that getLastEulaConsentInstant returns.
     */
    void setLastEulaConsentInstant(Instant instant);

    Instant getLastEulaUpdateInstantOverride();

    /**
     * Stores the debug override of when the EULA was last updated.
     */
    void setLastEulaUpdateInstantOverride(Instant instant);

    Instant getLastPrivacyPolicyConsentInstant();

    /**
     * Stores the time that getLastPrivacyPolicyConsentInstant returns.
     */
    void setLastPrivacyPolicyConsentInstant(Instant instant);

    Instant getLastPrivacyPolicyUpdateInstantOverride();

    /**
     * Stores the debug override of when the privacy policy was last updated.
     */
    void setLastPrivacyPolicyUpdateInstantOverride(Instant instant);

    interface IOnGetOrgTermsConditionsListener {
    }

    interface IOnAcceptOrgTermsConditionsListener {
    }

    interface IOnDeactivateAccountListener {
    }

    /**
     * Receives the result of enabling biometrics through onSucceeded or onFailed.
     */
    interface IOnEnableBiometricsListener {
        void onSucceeded();

        void onFailed();
    }
}
