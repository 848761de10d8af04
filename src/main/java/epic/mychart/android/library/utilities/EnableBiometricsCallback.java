/*
 * Turns the result of an account-settings biometric setup into a call on the onboarding
 * enable-biometrics listener. An error or a decline both report onFailed, and only success reports
 * onSucceeded. MyChartRefComponentAPI.startBiometricEnrollment creates one of these for each
 * enrollment attempt and passes it to AccountSettingsHelper.enableBiometricLogin.
 */
package epic.mychart.android.library.utilities;

import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI;
import epic.mychart.android.library.accountsettings.AccountSettingsHelper;
import epic.mychart.android.library.customobjects.ErrorResponse;

class EnableBiometricsCallback implements AccountSettingsHelper.BiometricCallback {
    final MyChartRefComponentAPI api;
    final IOnboardingComponentAPI.IOnEnableBiometricsListener listener;

    EnableBiometricsCallback(MyChartRefComponentAPI api, IOnboardingComponentAPI.IOnEnableBiometricsListener listener) {
        this.api = api;
        this.listener = listener;
    }

    @Override
    public void onError(ErrorResponse error) {
        this.listener.onFailed();
    }

    @Override
    public void onDeclined() {
        this.listener.onFailed();
    }

    @Override
    public void onSuccess() {
        this.listener.onSucceeded();
    }
}
