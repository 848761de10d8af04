/*
 * Adds to an organization what the sign-in screens and settings need: addresses, login labels,
 * allowed domains and languages, colors and support details. It also covers what this device keeps
 * for the organization, such as the saved username, biometric and passcode logins, and central
 * login info. The two default methods build on the abstract ones: disableSecondaryLogin calls both
 * disable methods, and saveCentralUsername stores central login info under getOrgId.
 */
package com.brivitra.patientengagement.core.session;

import android.content.Context;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.mychartcentral.MyChartCentralLoginInfo;
import com.brivitra.patientengagement.core.mychartcentral.MyChartCentralPreloginConfig;

import java.util.ArrayList;
import java.util.Collection;

/**
 * One organization of the phonebook: where and how its users sign in, and what is saved for it on
 * this device.
 */
public interface IPEPhonebookEntry extends IPEOrganization {

    String getOrgId();

    String getDxoId();

    String getUrl();

    String getLoginUrl();

    String getLoginConfigUrl();

    String getLoginIdLabelText();

    String getLoginPwLabelText();

    String getLoginImagePath();

    /** The URL of the organization's logo. */
    String getBrandLogoUrl();

    Bitmap getBannerImage();

    Collection getAllowedDomains();

    String getFormatterLocaleString();

    String getDefaultLanguage();

    String getAllowedLanguages();

    void setTheme(IPETheme theme);

    boolean isSavedOnDevice();

    void saveUsername(String username);

    String getSavedUsername();

    void clearSavedUsername();

    boolean isUsernamePasswordLoginAllowed();

    void clearBiometrics(Context context);

    void enableBiometrics(Context context);

    void disableBiometrics(Context context);

    boolean isBiometricLoginAvailable(Context context);

    /** Whether the device's passcode signs in to this organization. */
    boolean hasPasscodeSetUp();

    /** Forgets the passcode login this device keeps for the organization. */
    void disablePasscodeLogin(Context context);

    /** Turns off both secondary logins, passcode and biometrics, for the organization. */
    default void disableSecondaryLogin(Context context) {
        // Passcode login is turned off first, then biometrics; both calls run every time,
        // whichever login is set up.
        disablePasscodeLogin(context);
        disableBiometrics(context);
    }

    MyChartCentralPreloginConfig getPreloginConfig();

    void setPreloginConfig(MyChartCentralPreloginConfig config);

    void saveCentralLoginInfo(String identifier, MyChartCentralLoginInfo loginInfo);

    MyChartCentralLoginInfo getCentralLoginInfo(String identifier);

    /** Saves the Epic ID username used with this organization, with the passkey state of that login. */
    default void saveCentralUsername(String username, MyChartCentralLoginInfo loginInfo) {
        // Without login info the passkey state is NONE; otherwise only the given info's passkey
        // state carries into the new record.
        MyChartCentralLoginInfo.PasskeyState passkeyState = loginInfo == null ? MyChartCentralLoginInfo.PasskeyState.NONE : loginInfo.getPasskeyState();
        // The key is getOrgId(), not getIdentifier(), so a lookup through getCentralLoginInfo must
        // use getOrgId() to find this record.
        saveCentralLoginInfo(getOrgId(), new MyChartCentralLoginInfo(username, passkeyState, this));
    }

    boolean isNewHomepageEnabled();

    ArrayList getSamlLoginCookiesToPersist();

    String getSamlLoginDomainToUseForCookiesToPersist();

    boolean isSamlLoginSecondaryMethod();

    String getFaqUrl();

    String getWebsiteBrandingUrl();

    boolean isPreloginBuildAvailable();

    boolean hasSupportInfo();

    String getSupportEmail();

    String getSupportPhoneNumber();

    int getPrimaryColor(Context context);

    int getBarTintColor(Context context);

    int getStatusBarTintColor(Context context);

    int getBarButtonColor(Context context);

    int getBarTextColor(Context context);

    int getNeutralButtonColor(Context context);

    int getNeutralButtonTextColor(Context context);

    IPEPhonebookEntry createLightweightCopy();
}
