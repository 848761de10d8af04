package com.brivitra.patientengagement.core.component;

/**
 * Component API of onboarding, with the listeners through which the host reports terms, account and
 * biometric results to it.
 */
public interface IOnboardingComponentAPI extends IComponentAPI {

    interface IOnGetOrgTermsConditionsListener {
    }

    interface IOnAcceptOrgTermsConditionsListener {
    }

    interface IOnDeactivateAccountListener {
    }

    interface IOnEnableBiometricsListener {
        void onSucceeded();

        void onFailed();
    }
}
