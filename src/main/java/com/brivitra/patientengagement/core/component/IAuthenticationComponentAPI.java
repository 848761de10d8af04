/*
 * Defines what other components may ask of authentication without depending on its implementation:
 * restricted-access tokens kept before login, the user's favourite organizations, the kind of
 * session, feature access loading, two-factor screens, and the LoginRequest value handed in to
 * start a sign-in. The two-factor calls run in order. loadTwoFactorInformation fetches a
 * TwoFactorInformation, which is then passed to the intent getter for verification or enrollment.
 * Feature access moves a patient through FeatureLoadStatus, and its listener hears only the final
 * FULLY_LOADED or FAILED.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.mychartcentral.MyChartCentralLoginInfo;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;

import java.util.List;
import java.util.Optional;

/**
 * Component API of authentication: the login request other components hand to it, the state of
 * the signed-in session, and the two-factor and feature-access steps that follow a login.
 */
public interface IAuthenticationComponentAPI extends IComponentAPI {

    /** The kinds of restricted-access tokens kept on the device before login. */
    enum RestrictedAccessTokenType {
        /**
         * One type; the has, get and remove calls for tokens each take it.
         */
        PreloginCovidStatus
    }

    /** Whether a restricted-access token of the type is kept on the device for the organization. */
    boolean hasRestrictedAccessToken(RestrictedAccessTokenType type, String orgId);

    /** A restricted-access token kept on the device: the organization and user it was given for. */
    interface IRestrictedAccessToken {
        /** Whether the token carries an organization and a user. */
        boolean hasValues();

        /**
         * May be missing when hasValues() is false, so check that before reading either value.
         */
        String getOrgId();

        String getUsername();
    }

    /** The restricted-access token of the type kept on the device, or null. */
    IRestrictedAccessToken getRestrictedAccessToken(RestrictedAccessTokenType type);

    /** Removes the restricted-access token of the type from the device. */
    void removeRestrictedAccessTokenFromDevice(RestrictedAccessTokenType type);

    /** The organizations the user marked as favourites on this device. */
    List<IPEPhonebookEntry> getFavoritedOrgs();

    /** How registering a new passkey with the server ended. */
    enum PasskeyCreationResult {
        /**
         * AUTH_EXPIRATION is kept apart from FAILURE: it means the session ran out, not that the
         * registration itself failed.
         */
        SUCCESS,
        FAILURE,
        AUTH_EXPIRATION
    }


    /**
     * How far the feature access information of a patient has been loaded. Web sessions are not
     * started for a patient whose information is still LOADING or has FAILED.
     */
    enum FeatureLoadStatus {
        /**
         * Per the docs above, web sessions may start only at PARTIALLY_LOADED or FULLY_LOADED. The
         * listener is never told LOADING or PARTIALLY_LOADED.
         */
        LOADING,
        PARTIALLY_LOADED,
        FULLY_LOADED,
        FAILED
    }

    /** The kind of identifier an account id is. */
    enum IDType {
        /**
         * The only identifier kind.
         */
        REL_ID
    }

    /**
     * Told once a request for the full feature access information has finished.
     */
    interface IFullFeatureAccessInformationListener {
        /**
         * @param status FULLY_LOADED when the information arrived for every patient, FAILED
         *               otherwise
         */
        void onFullFeatureAccessInformationLoaded(FeatureLoadStatus status);
    }

    /**
     * Whether the current session was signed in through headless (OAuth) authentication.
     */
    boolean isCurrentSessionHeadlessAuth();

    /**
     * Requests the full feature access information of the signed-in user's patients, and updates
     * their feature load status with the result.
     *
     * @param listener told when the request has finished, or null when nobody waits for it
     */
    void getFullFeatureAccessInformation(Context context, @Nullable IFullFeatureAccessInformationListener listener);

    /**
     * Loads from the server the two-factor destinations and options of the signed-in user.
     */
    void loadTwoFactorInformation(UserContext userContext, OnWebServiceCompleteListener<TwoFactorInformation> onSuccess, OnWebServiceErrorListener onError);

    /**
     * The screen that verifies the user with a two-factor code, or null when it cannot be shown.
     */
    @Nullable
    Intent getIntentForTwoFactorAuthentication(Context context, UserContext userContext, TwoFactorInformation twoFactorInformation);

    /**
     * The screen that enrolls the user in two-factor authentication, or null when it cannot be
     * shown.
     */
    @Nullable
    Intent getIntentForTwoFactorEnrollment(Context context, UserContext userContext, TwoFactorInformation twoFactorInformation);

    /**
     * One sign-in attempt against a phonebook entry: who signs in, with what secret, and how.
     * Without a secondary login method the request carries an empty one; it is not a central
     * login and has no central login info unless given.
     */
    class LoginRequest {

        /** The kind of secret in {@link #getAuthValue()}. */
        public enum AuthType {
            /**
             * The constructors accept any pairing of type and secondary method, though
             * getSecondaryLoginMethod describes a method only for DEVICE_TOKEN logins.
             */
            PASSWORD,
            PASSKEY,
            DEVICE_TOKEN,
            TOKEN,
            OAUTH_TOKEN,
            CENTRAL_ACCESS_TOKEN
        }

        /**
         * Every field is final, so a request never changes once built; a retry with other values
         * needs a new request.
         */
        private final IPEPhonebookEntry phonebookEntry;
        private final String username;
        private final String authValue;
        private final AuthType authType;
        private final boolean isAuthValueEncrypted;
        private final boolean shouldRememberUsername;
        /**
         * Never null from the public constructors: they pass Optional.empty() or
         * Optional.ofNullable(...), so callers test isPresent(), not null.
         */
        private final Optional<IMyChartRefComponentAPI.SecondaryLoginMethod> secondaryLoginMethod;
        private final IDeepLink deepLink;
        private final boolean useLegacyAuthentication;
        /**
         * Set only through the second and third constructors; the others fix it to false.
         */
        private final boolean isWithCentral;
        private final MyChartCentralLoginInfo centralLoginRequestInfo;

        /**
         * A login with no secondary method, not through central, and with no central info, such as
         * a PASSWORD login with a username and password.
         */
        public LoginRequest(IPEPhonebookEntry phonebookEntry, String username, String authValue, AuthType authType,
                boolean isAuthValueEncrypted, boolean shouldRememberUsername, @Nullable IDeepLink deepLink,
                boolean useLegacyAuthentication) {
            this(phonebookEntry, username, authValue, authType, isAuthValueEncrypted, shouldRememberUsername,
                    Optional.empty(), deepLink, useLegacyAuthentication, false, null);
        }

        /**
         * As above plus the central flag. Central info stays null, so a request built here with
         * isWithCentral true still has no getCentralLoginRequestInfo.
         */
        public LoginRequest(IPEPhonebookEntry phonebookEntry, String username, String authValue, AuthType authType,
                boolean isAuthValueEncrypted, boolean shouldRememberUsername, @Nullable IDeepLink deepLink,
                boolean useLegacyAuthentication, boolean isWithCentral) {
            this(phonebookEntry, username, authValue, authType, isAuthValueEncrypted, shouldRememberUsername,
                    Optional.empty(), deepLink, useLegacyAuthentication, isWithCentral, null);
        }

        /**
         * The only public way to pass central login info; the secondary method stays empty.
         */
        public LoginRequest(IPEPhonebookEntry phonebookEntry, String username, String authValue, AuthType authType,
                boolean isAuthValueEncrypted, boolean shouldRememberUsername, @Nullable IDeepLink deepLink,
                boolean useLegacyAuthentication, boolean isWithCentral,
                @Nullable MyChartCentralLoginInfo centralLoginRequestInfo) {
            this(phonebookEntry, username, authValue, authType, isAuthValueEncrypted, shouldRememberUsername,
                    Optional.empty(), deepLink, useLegacyAuthentication, isWithCentral, centralLoginRequestInfo);
        }

        /**
         * The only constructor taking a secondary login method. A null one becomes
         * Optional.empty(), and isWithCentral is forced to false, so a central login never carries
         * a secondary method.
         */
        public LoginRequest(IPEPhonebookEntry phonebookEntry, String username, String authValue, AuthType authType,
                boolean isAuthValueEncrypted, boolean shouldRememberUsername,
                IMyChartRefComponentAPI.SecondaryLoginMethod secondaryLoginMethod, @Nullable IDeepLink deepLink,
                boolean useLegacyAuthentication) {
            this(phonebookEntry, username, authValue, authType, isAuthValueEncrypted, shouldRememberUsername,
                    Optional.ofNullable(secondaryLoginMethod), deepLink, useLegacyAuthentication, false, null);
        }

        /**
         * Every public constructor ends here. It stores the values as given, with no null or
         * consistency check, so a null username, for example, comes back unchanged from
         * getUsername.
         */
        private LoginRequest(IPEPhonebookEntry phonebookEntry, String username, String authValue, AuthType authType,
                boolean isAuthValueEncrypted, boolean shouldRememberUsername,
                Optional<IMyChartRefComponentAPI.SecondaryLoginMethod> secondaryLoginMethod, IDeepLink deepLink,
                boolean useLegacyAuthentication, boolean isWithCentral, MyChartCentralLoginInfo centralLoginRequestInfo) {
            this.phonebookEntry = phonebookEntry;
            this.username = username;
            this.authValue = authValue;
            this.authType = authType;
            this.isAuthValueEncrypted = isAuthValueEncrypted;
            this.shouldRememberUsername = shouldRememberUsername;
            this.secondaryLoginMethod = secondaryLoginMethod;
            this.deepLink = deepLink;
            this.useLegacyAuthentication = useLegacyAuthentication;
            this.isWithCentral = isWithCentral;
            this.centralLoginRequestInfo = centralLoginRequestInfo;
        }

        /** The organization signed in to. */
        public IPEPhonebookEntry getPhonebookEntry() {
            return phonebookEntry;
        }

        public String getUsername() {
            return username;
        }

        /** The password, device token or token, as {@link #getAuthType()} says. */
        public String getAuthValue() {
            // Returned as stored. isAuthValueEncrypted only records whether it is already
            // encrypted; nothing in this class encrypts or decrypts it.
            return authValue;
        }

        public AuthType getAuthType() {
            return authType;
        }

        public boolean isAuthValueEncrypted() {
            return isAuthValueEncrypted;
        }

        /** Whether the username is to be saved on the phonebook entry. */
        public boolean shouldRememberUsername() {
            return shouldRememberUsername;
        }

        /** The passcode or biometric method a device token login unlocked with, if any. */
        public Optional<IMyChartRefComponentAPI.SecondaryLoginMethod> getSecondaryLoginMethod() {
            return secondaryLoginMethod;
        }

        /** The deep link to open once signed in. */
        @Nullable
        public IDeepLink getDeepLink() {
            return deepLink;
        }

        /** Whether the server is asked for the legacy (non-OAuth) authentication. */
        public boolean getUseLegacyAuthentication() {
            return useLegacyAuthentication;
        }

        /** Whether this signs in through MyChart Central (Epic ID). */
        public boolean isWithCentral() {
            return isWithCentral;
        }

        /** The MyChart Central sign-in details for the organization, if it offers MyChart Central. */
        @Nullable
        public MyChartCentralLoginInfo getCentralLoginRequestInfo() {
            // May be null even when isWithCentral() is true, if the request came from the
            // constructor that takes only the central flag.
            return centralLoginRequestInfo;
        }
    }
}
