/*
 * Runs the sign-in sequence for an organization: each public entry point builds a login request
 * and hands it to one private sender, whose web service reply is checked and then fed into
 * completeFullLogin. That method walks a fixed chain of steps. A step that must wait on another
 * screen, a broadcast or a web call returns false after arranging for completeFullLogin to be
 * called again later with the same response. On that later pass, the response's loginState flags
 * let finished steps pass straight through. Every failure goes through handleError, which
 * broadcasts an error event and clears the in-progress flag, and results are read back from the
 * event intents with the static getters.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import androidx.core.graphics.drawable.DrawableCompat
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.enums.TermsStatus
import com.brivitra.patientengagement.authentication.login.fragments.LoginFragment
import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2017
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2019
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2022
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2024
import com.brivitra.patientengagement.authentication.login.models.GetOIDCFederatedLogoutResponse
import com.brivitra.patientengagement.authentication.login.models.GetPatientAccessesResponse
import com.brivitra.patientengagement.authentication.login.models.LoginState
import com.brivitra.patientengagement.authentication.login.models.LoginTheme
import com.brivitra.patientengagement.authentication.login.models.LoginWorkflowData
import com.brivitra.patientengagement.authentication.login.models.MyChartPatient
import com.brivitra.patientengagement.authentication.login.models.MyChartUser
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.authentication.login.models.PasskeyCredential
import com.brivitra.patientengagement.authentication.login.models.PasskeyLoginRequest
import com.brivitra.patientengagement.authentication.login.models.SupportedPreloginFeatures
import com.brivitra.patientengagement.authentication.login.models.TwoFactorAuthenticationStatus
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginFeature
import com.brivitra.patientengagement.authentication.models.TicketEncryptionMethod
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation
import com.brivitra.patientengagement.authentication.passkey.PasskeyUtilities
import com.brivitra.patientengagement.core.compat.getTypedExtra
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI
import com.brivitra.patientengagement.core.component.util.getAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.util.getHomePageComponentAPI
import com.brivitra.patientengagement.core.component.util.getMyChartRefComponentAPI
import com.brivitra.patientengagement.core.component.util.getOnboardingComponentAPI
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.images.ImageContentType
import com.brivitra.patientengagement.core.images.ImageDownloadListener
import com.brivitra.patientengagement.core.images.ImageLoader
import com.brivitra.patientengagement.core.images.ImageWebServiceExceptionType
import com.brivitra.patientengagement.core.images.LocalImageDataSource
import com.brivitra.patientengagement.core.images.PersonPhotoDataSource
import com.brivitra.patientengagement.core.model.ReportableIssue
import com.brivitra.patientengagement.core.mychartcentral.MyChartCentralLoginInfo
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.OrganizationContext
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.core.utilities.GsonUtil
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.core.utilities.takeIfTrue
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException
import java.io.Serializable

// Drives the login workflow and broadcasts login events
object LoginHelper {

    // Broadcast Receivers

    private var secondaryLoginSetupBroadcastReceiver: BroadcastReceiver? = null
    /**
     * Holds the receiver waiting for the two-factor screen's completion. Its getter creates it on
     * demand and its reset method unregisters and clears it, so at most one two-factor receiver is
     * registered at a time. The other receiver fields follow the same pattern for their own steps.
     */
    private var twoFactorAuthenticationBroadcastReceiver: BroadcastReceiver? = null
    private var passwordChangeBroadcastReceiver: BroadcastReceiver? = null
    private var termsAndConditionsBroadcastReceiver: BroadcastReceiver? = null
    private var pushNotificationSetupBroadcastReceiver: BroadcastReceiver? = null
    /**
     * Waits for the asynchronous login tasks of the component returned by
     * getMyChartRefComponentAPI; unlike the screen-based steps, that work is started through the
     * hosting application rather than by launching an activity.
     */
    private var mychartRefBroadcastReceiver: BroadcastReceiver? = null
    private var brandingSettingsBroadcastReceiver: BroadcastReceiver? = null

    // Constants for login communication

    const val LOGIN_REPORTABLE_ISSUE_KEY = "LoginHelper.ReportableIssue"

    /**
     * Extra keys written into each login event intent by sendLoginEvent and read back by the
     * static getters near the end of this object, so writer and readers must use the same values.
     */
    private const val LOGIN_EVENT_CODE_KEY = "LoginHelper.LoginEventCode"
    private const val LOGIN_RESULT_CODE_KEY = "LoginHelper.LoginResultCode"
    private const val LOGIN_IS_TOKEN_KEY = "LoginHelper.IsTokenLogin"
    private const val LOGIN_DEEP_LINK_KEY = "LoginHelper.DeepLink"
    private const val LAUNCH_DEEP_LINK_KEY = "DeepLinkMainActivity_launchDeepLink"
    private const val LOGIN_ORG_ID_KEY = "LoginHelper.OrgId"
    /**
     * Shared-preferences file and key under which saveLastLoginOrg stores the last organization ID
     * and getLastLoginOrg reads it.
     */
    private const val LOGIN_LAST_ORG_PREFS = "LoginHelper_Prefs"
    private const val LOGIN_LAST_ORG_KEY = "LastLoginOrgId"

    // Whether or not a login is already in progress
    @JvmStatic
    var alreadyLoggingIn = false
        /**
         * Only this object may change the flag: performLogin sets it, and handleError,
         * clearLoginWithCentralState and the success path of completeFullLogin clear it.
         */
        private set

    // The deep link that is sent with the login success event
    var deepLinkForLaunch: IDeepLink? = null

    // Login conditions

    // Check if we are in a proper state to begin performing login.
    private fun canPerformLogin(): LoginResultCode {
        // A missing application component API counts as success here, because the safe call yields
        // null and null is not equal to true.
        val applicationComponentAPI = getApplicationComponentAPI()
        if (applicationComponentAPI?.isTestLibraryExpired() == true) {
            // test library has expired
            return LoginResultCode.EXPIRED_TEST_LIBRARY
        }
        return LoginResultCode.SUCCESS
    }

    // Check whether secondary login setup may be offered for this login request.
    private fun canPerformSecondaryLogin(
        myChartRefAPI: IMyChartRefComponentAPI,
        loginRequest: IAuthenticationComponentAPI.LoginRequest
    ): Boolean {
        // Each check below can only veto, in this order: an organization switch-off, no available
        // secondary methods, a central passkey already used, and finally the auth-type rules.
        if (myChartRefAPI.isSecondaryLoginDisabled()) return false

        // Check for other secondary login methods available
        val availableSecondaryLoginMethods =
            myChartRefAPI.getAvailableSecondaryLoginMethods(getAppContext())
        if (availableSecondaryLoginMethods.isEmpty()) {
            // no secondary login methods available
            return false
        }

        // Skip secondary login if a MyChart Central passkey was used
        val centralLoginInfo = loginRequest.centralLoginRequestInfo
        // A request with no central info is treated as PasskeyState.NONE, so only an explicit USED
        // state vetoes here.
        val centralPasskeyState =
            centralLoginInfo?.passkeyState ?: MyChartCentralLoginInfo.PasskeyState.NONE
        if (centralPasskeyState == MyChartCentralLoginInfo.PasskeyState.USED) {
            return false
        }

        // Central access token and passkey logins never offer secondary login.
        // When passkeys are available as a secondary method, only password and device token logins offer it.
        return if (loginRequest.authType == IAuthenticationComponentAPI.LoginRequest.AuthType.CENTRAL_ACCESS_TOKEN || loginRequest.authType == IAuthenticationComponentAPI.LoginRequest.AuthType.PASSKEY) {
            false
        } else {
            // Worked cases: methods {PASSCODE, PASSKEY} with auth type TOKEN give !(true && true)
            // = false; the same methods with PASSWORD give !(true && false) = true; methods
            // without PASSKEY give !(false) = true for TOKEN, OAUTH_TOKEN and the other auth types
            // that reach this branch.
            !(
                availableSecondaryLoginMethods.contains(
                    IMyChartRefComponentAPI.SecondaryLoginMethod.PASSKEY
                ) &&
                    (
                        loginRequest.authType != IAuthenticationComponentAPI.LoginRequest.AuthType.PASSWORD &&
                            loginRequest.authType != IAuthenticationComponentAPI.LoginRequest.AuthType.DEVICE_TOKEN
                        )
                )
        }
    }

    /**
     * True when the password expired and the server has password services, so the
     * expired-password flow follows. It is used to withhold trusted devices during two-factor.
     */
    private fun shouldHandleExpiredPassword(response: AuthenticateResponse) =
            response.loginStatus == LoginStatus.PasswordExpired && canHandleExpiredPassword(response)

    /**
     * The expired-password change screen is only used when the server lists password services
     * among its 2017-level features; without them handleAuthResponse ends the login with
     * PASSWORD_EXPIRED or a device-token error instead.
     */
    private fun canHandleExpiredPassword(response: AuthenticateResponse) =
        response.userData.available2017Features.contains(EpicServicesAvailable2017.PASSWORD_SERVICES)

    // Disables secondary login methods the hosting app does not support and reports whether the
    // requested secondary login method is blocked.
    private fun cleanupAndBlockSecondaryLoginIfNecessary(loginRequest: IAuthenticationComponentAPI.LoginRequest): Boolean {
        // Returns true when the login has already been ended through handleError, so the caller
        // must stop; false means the chain may continue. A missing hosting API counts as blocked
        // after reporting a generic error.
        val hostingAPI = authHostingApi
        if (hostingAPI == null) {
            handleError(LoginResultCode.GENERIC_ERROR, loginRequest)
            return true
        }

        // Features the hosting app does not offer are switched off on the phonebook entry even
        // when nothing ends up blocked. When the whole feature is off, all secondary login is
        // switched off; otherwise only passcode or biometrics are.
        if (!hostingAPI.isSecondaryLoginFeatureAvailable()) {
            loginRequest.phonebookEntry.disableSecondaryLogin(getAppContext())
        } else {
            if (!hostingAPI.isPasscodeLoginFeatureAvailable()) {
                loginRequest.phonebookEntry.disablePasscodeLogin(getAppContext())
            }
            if (!hostingAPI.isBiometricLoginFeatureAvailable()) {
                loginRequest.phonebookEntry.disableBiometrics(getAppContext())
            }
        }

        // A request carrying no secondary method is never blocked; only the cleanup above applies
        // to it.
        if (!loginRequest.secondaryLoginMethod.isPresent) {
            return false
        }

        val secondaryLoginMethod = loginRequest.secondaryLoginMethod.get()
        // Example: a biometric device-token login while the hosting app reports biometrics
        // unavailable first has biometrics disabled above, then reports
        // SECONDARY_LOGIN_METHOD_DISABLED_BY_ORGANIZATION and returns true. A passcode login in
        // the same app, with passcode available, passes.
        val isBlocked = (secondaryLoginMethod == IMyChartRefComponentAPI.SecondaryLoginMethod.PASSCODE && !hostingAPI.isPasscodeLoginFeatureAvailable()) ||
            (secondaryLoginMethod == IMyChartRefComponentAPI.SecondaryLoginMethod.BIOMETRIC && !hostingAPI.isBiometricLoginFeatureAvailable())
        if (isBlocked) {
            handleError(LoginResultCode.SECONDARY_LOGIN_METHOD_DISABLED_BY_ORGANIZATION, loginRequest)
        }
        return isBlocked
    }

    // Login Entry Points

    // Passkey login entry point
    fun performPasskeyLogin(org: OrganizationLogin?, passkeyAuthResult: PasskeyUtilities.CredentialResult.Success, loginIdentifier: String?, withCentral: Boolean = false) {
        // A null organization or a missing phonebook entry ends the call silently: no event is
        // sent and alreadyLoggingIn stays as it was.
        if (org == null) { return }

        // Central logins authenticate against the central phonebook entry from the organization's
        // prelogin configuration, while the central info built below still keeps the
        // organization's own entry.
        val phonebookEntry = if (withCentral) org.phonebookEntry.preloginConfig?.centralPhonebookEntry else org.phonebookEntry
        if (phonebookEntry == null) { return }

        // Determine central login info
        val preloginFeatures = org.preloginFeatures
        // Central info is attached both for explicit central logins and for ordinary logins at
        // organizations whose prelogin features include central login. Its org-support flag lets
        // completeFullLogin later save the username to the central entry.
        val orgSupportsMyChartCentral = preloginFeatures != null && preloginFeatures.isPreloginFeatureAvailable(SupportedPreloginFeatures.MYCHART_EPIC_PRELOGIN_MYCHART_CENTRAL)
        val centralLoginInfo = if (withCentral || orgSupportsMyChartCentral) {
            // The passkey state is always USED here, which makes canPerformSecondaryLogin refuse
            // secondary login setup for this login.
            MyChartCentralLoginInfo(
                loginIdentifier,
                MyChartCentralLoginInfo.PasskeyState.USED,
                org.phonebookEntry,
                orgSupportsMyChartCentral
            )
        } else {
            null
        }

        // lastAttemptType is set before the request is sent, so it records this attempt even if
        // performLogin then drops it or the login fails.
        org.lastAttemptType = if (withCentral) OrganizationLogin.LoginAttemptType.WithCentralPasskey else OrganizationLogin.LoginAttemptType.Passkey

        // Central requests carry no pending deep link and never the legacy-auth override; the flag
        // after the constant false is true only when a non-blank identifier was given.
        performLogin(
            PasskeyLoginRequest(
                phonebookEntry,
                passkeyAuthResult.passkeyCredential,
                passkeyAuthResult.sessionAffinityCookie,
                loginIdentifier,
                IAuthenticationComponentAPI.LoginRequest.AuthType.PASSKEY,
                false,
                !loginIdentifier.isNullOrBlank(),
                if (withCentral || deepLinkManager == null) { null } else { deepLinkManager!!.pendingDeepLink },
                if (withCentral) { false } else { isLegacyAuthOverrideSet() },
                withCentral,
                centralLoginInfo
            )
        )
    }

    // Looks for passkeys for the organization's phonebook entry.
    // Returns UnknownError when there is no organization or phonebook entry to use.
    suspend fun tryPasskeyAuthentication(org: OrganizationLogin?, activity: Activity, onFoundPasskeys: (PasskeyCredential) -> Unit, loginIdentifier: String?, withCentral: Boolean = false): PasskeyUtilities.CredentialResult {
        // Only resolves the phonebook entry. The credential search and the callback for found
        // passkeys belong to PasskeyUtilities.runPasskeyFlow, whose Success result is what
        // performPasskeyLogin takes.
        if (org == null) {
            return PasskeyUtilities.CredentialResult.UnknownError
        }

        val phonebookEntry = if (withCentral) org.phonebookEntry.preloginConfig?.centralPhonebookEntry else org.phonebookEntry
        if (phonebookEntry == null) {
            return PasskeyUtilities.CredentialResult.UnknownError
        }

        return PasskeyUtilities.runPasskeyFlow(phonebookEntry, activity, onFoundPasskeys, loginIdentifier)
    }

    // Basic username and password login
    @JvmStatic
    @JvmOverloads
    fun performUsernamePasswordLogin(org: OrganizationLogin?, username: String?, password: String?, saveUsername: Boolean, withCentral: Boolean = false, centralPasskeyState: MyChartCentralLoginInfo.PasskeyState = MyChartCentralLoginInfo.PasskeyState.NONE) {
        // Same guards and central-info rules as the passkey path, except that the passkey state
        // comes from the caller and defaults to NONE, so a password login after a central passkey
        // can still carry USED.
        if (org == null) { return }

        val phonebookEntry = if (withCentral) org.phonebookEntry.preloginConfig?.centralPhonebookEntry else org.phonebookEntry
        if (phonebookEntry == null) { return }

        // Determine central login info
        val preloginFeatures = org.preloginFeatures
        val orgSupportsMyChartCentral = preloginFeatures != null && preloginFeatures.isPreloginFeatureAvailable(SupportedPreloginFeatures.MYCHART_EPIC_PRELOGIN_MYCHART_CENTRAL)
        val centralLoginInfo = if (withCentral || orgSupportsMyChartCentral) {
            MyChartCentralLoginInfo(
                username,
                centralPasskeyState,
                org.phonebookEntry,
                orgSupportsMyChartCentral
            )
        } else {
            null
        }

        org.lastAttemptType = if (withCentral) OrganizationLogin.LoginAttemptType.WithCentralPassword else OrganizationLogin.LoginAttemptType.UsernamePassword

        // A null username or password becomes an empty string, so the web service always receives
        // non-null credentials; an empty password is still sent rather than rejected here.
        performLogin(
            IAuthenticationComponentAPI.LoginRequest(
                phonebookEntry,
                username.orEmpty(),
                password.orEmpty(),
                IAuthenticationComponentAPI.LoginRequest.AuthType.PASSWORD,
                false,
                saveUsername,
                if (withCentral || deepLinkManager == null) { null } else { deepLinkManager!!.pendingDeepLink },
                if (withCentral) { false } else { isLegacyAuthOverrideSet() },
                withCentral,
                centralLoginInfo
            )
        )
    }

    // scenario where the user has previously logged in at some point,
    // provided the app with a device token, and opted to log in using
    // that token rather than use their username and password
    @JvmStatic
    fun performDeviceTokenLogin(
        org: OrganizationLogin?,
        username: String?,
        deviceToken: String?,
        isBiometric: Boolean
    ) {
        // Unlike the password and passkey paths, the device token, token, OAuth and central-token
        // logins always use the organization's own phonebook entry and attach no central info.
        if (org == null) { return }

        // The secondary method passed below follows isBiometric, and
        // cleanupAndBlockSecondaryLoginIfNecessary later checks that method against what the
        // hosting app allows.
        org.lastAttemptType = if (isBiometric) OrganizationLogin.LoginAttemptType.Biometric else OrganizationLogin.LoginAttemptType.Passcode

        performLogin(
            IAuthenticationComponentAPI.LoginRequest(
                org.phonebookEntry,
                username.orEmpty(),
                deviceToken.orEmpty(),
                IAuthenticationComponentAPI.LoginRequest.AuthType.DEVICE_TOKEN,
                false,
                false,
                if (isBiometric) {
                    IMyChartRefComponentAPI.SecondaryLoginMethod.BIOMETRIC
                } else {
                    IMyChartRefComponentAPI.SecondaryLoginMethod.PASSCODE
                },
                if (deepLinkManager == null) { null } else { deepLinkManager!!.pendingDeepLink },
                isLegacyAuthOverrideSet()
            )
        )
    }

    // scenario where a third-party login has produced a token for interacting with webservices
    @JvmStatic
    fun performTokenLogin(
        org: OrganizationLogin?,
        username: String?,
        token: String?,
        usernameEncrypted: Boolean
    ) {
        // usernameEncrypted goes straight into the request, and the save-username position is
        // false, so a token login never remembers its username.
        if (org == null) { return }

        org.lastAttemptType = OrganizationLogin.LoginAttemptType.Token

        performLogin(
            IAuthenticationComponentAPI.LoginRequest(
                org.phonebookEntry,
                username.orEmpty(),
                token.orEmpty(),
                IAuthenticationComponentAPI.LoginRequest.AuthType.TOKEN,
                usernameEncrypted,
                false,
                if (deepLinkManager == null) { null } else { deepLinkManager!!.pendingDeepLink },
                isLegacyAuthOverrideSet()
            )
        )
    }

    // scenario where a third-party login has produced an OAuth token for interacting with webservices
    @JvmStatic
    fun performOAuthTokenLogin(
        org: OrganizationLogin?,
        token: String?
    ) {
        // OAuth logins send an empty username and put the token where a password would go.
        if (org == null) { return }

        org.lastAttemptType = OrganizationLogin.LoginAttemptType.OAuthToken

        performLogin(
            IAuthenticationComponentAPI.LoginRequest(
                org.phonebookEntry,
                "",
                token.orEmpty(),
                IAuthenticationComponentAPI.LoginRequest.AuthType.OAUTH_TOKEN,
                false,
                false,
                if (deepLinkManager == null) { null } else { deepLinkManager!!.pendingDeepLink },
                isLegacyAuthOverrideSet()
            )
        )
    }

    // scenario where a MyChart Central access token is used for Epic ID authentication
    @JvmStatic
    fun performCentralAccessTokenLogin(
        org: OrganizationLogin?,
        token: String?
    ) {
        // The trailing false fills the central-login position used by the password path, so this
        // request counts as not central, even though it carries a central access token.
        if (org == null) { return }

        org.lastAttemptType = OrganizationLogin.LoginAttemptType.CentralAccessToken

        performLogin(
            IAuthenticationComponentAPI.LoginRequest(
                org.phonebookEntry,
                "",
                token.orEmpty(),
                IAuthenticationComponentAPI.LoginRequest.AuthType.CENTRAL_ACCESS_TOKEN,
                false,
                false,
                if (deepLinkManager == null) null else deepLinkManager!!.pendingDeepLink,
                isLegacyAuthOverrideSet(),
                false
            )
        )
    }

    // Core login logic

    private fun performLogin(loginRequest: IAuthenticationComponentAPI.LoginRequest) {
        // A second request while one is running is dropped, leaving the running login's state
        // and its result to it.
        if (alreadyLoggingIn) {
            return
        }

        // The expired-test-library check runs before the flag is set; its failure goes through
        // handleError, which also leaves alreadyLoggingIn false.
        val canPerform = canPerformLogin()
        if (canPerform != LoginResultCode.SUCCESS) {
            handleError(canPerform, loginRequest)
            return
        }

        // Prevent repeated login attempts
        alreadyLoggingIn = true

        // Notify listeners that login has started
        sendLoginEvent(LoginEventCode.START_LOGIN, null, loginRequest, null, null)

        // Prevent updating remember username flag for login with central
        if (loginRequest.shouldRememberUsername() && !loginRequest.isWithCentral) {
            // The username is saved before the request is sent, so it is remembered even if
            // authentication then fails; central logins save theirs only after success, in
            // completeFullLogin.
            loginRequest.phonebookEntry.saveUsername(loginRequest.username)
        }

        // Run login API
        LoginWebServiceAPI.performLogin(loginRequest, { authenticateResponse ->
            if (authenticateResponse != null) {
                // A successful call with no body is treated as a generic error, not as a failed
                // login.
                handleAuthResponse(authenticateResponse, loginRequest)
            } else {
                handleError(LoginResultCode.GENERIC_ERROR, loginRequest)
            }
        }) { exception ->
            when (exception.exceptionType) {
                // Network and rate-limit failures map to their own codes without reporting. Every
                // other web service failure is reported as an issue, which then travels in the
                // error event under LOGIN_REPORTABLE_ISSUE_KEY.
                WebServiceExceptionType.NoNetworkConnectionError -> handleError(
                    LoginResultCode.NETWORK_NOT_AVAILABLE,
                    loginRequest
                )

                WebServiceExceptionType.TooManyRequestsError -> handleError(
                    LoginResultCode.SERVER_OVERLOAD,
                    loginRequest
                )

                else -> {
                    val issue = ReportableIssue(
                        loginRequest.phonebookEntry,
                        exception,
                        getAppContext()
                    )
                    issue.report()
                    // Central logins get the central-identity failure code for any other service
                    // error; ordinary logins get WEBSERVICE_ERROR.
                    handleError(
                        if (loginRequest.isWithCentral) LoginResultCode.COULD_NOT_AUTHENTICATE_WITH_EPIC_ID else LoginResultCode.WEBSERVICE_ERROR,
                        loginRequest,
                        issue
                    )
                }
            }
        }.run()
    }

    // After login the user needs to reset their password due to password is expired
    private fun performPasswordExpired(
        response: AuthenticateResponse,
        loginRequest: IAuthenticationComponentAPI.LoginRequest
    ): Boolean {
        // Returns true to let the chain continue and false to stop it. False comes either from
        // launching the change screen, which resumes the chain through its receiver, or from
        // handleError.
        if (response.loginStatus == LoginStatus.PasswordExpired && canHandleExpiredPassword(response)) {
            if (response.loginState.passwordExpiredSuccessful) {
                // If we've already been through the flow, no need to do it again
                return true
            }

            val hostingAPI = authHostingApi
            if (hostingAPI != null) {
                val changePasswordIntent =
                    hostingAPI.getPasswordChangeExpireActivity(getAppContext())
                if (changePasswordIntent != null) {
                    // set up broadcast receiver for changing password completion and proceed to login workflow
                    resetPasswordExpiredBroadcastReceiver()
                    // The old receiver is unregistered just before the new one is registered, so a
                    // repeated pass cannot leave two receivers answering one completion broadcast.
                    BroadcastManager.registerReceiver(
                        getAppContext(),
                        getPasswordChangeBroadcastReceiver(response, loginRequest),
                        "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_PASSWORD_CHANGE_COMPLETE"
                    )
                    // NEW_TASK is required because the activity is started from the application
                    // context, not from an activity; the assignment also replaces any flags the
                    // hosting app put on the intent.
                    changePasswordIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    getAppContext().startActivity(changePasswordIntent)
                    return false
                }
            }

            // A missing hosting API or a null change-password intent ends the login; an expired
            // password that can be handled is never skipped.
            return handleError(LoginResultCode.GENERIC_ERROR, loginRequest)
        } else {
            return true
        }
    }

    // After login: unless the server says not to, show the terms and conditions screen.
    private fun performTermsAndConditions(
        response: AuthenticateResponse,
        loginRequest: IAuthenticationComponentAPI.LoginRequest
    ): Boolean {
        // Any status other than DoNotShow leads to the terms screen.
        if (response.serverData.showTerms == TermsStatus.DoNotShow) {
            return true
        }

        if (response.loginState.termsAndConditionsSuccessful) {
            // If we've already been through the flow, no need to do it again
            return true
        }

        val onboardingComponent = getOnboardingComponentAPI()
        return if (onboardingComponent != null) {
            val phonebookEntry = loginRequest.phonebookEntry
            val termsAndConditionsIntent =
                onboardingComponent.getOrgTermsConditionsActivityIntent(getAppContext())
            termsAndConditionsIntent.putExtra("LogoURL", phonebookEntry.brandLogoUrl)
            resetTermsAndConditionsBroadcastReceiver()
            BroadcastManager.registerReceiver(
                getAppContext(),
                getTermsAndConditionsBroadcastReceiver(response, loginRequest),
                "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_TERMS_AND_CONDITIONS_COMPLETE"
            )
            termsAndConditionsIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            getAppContext().startActivity(termsAndConditionsIntent)
            false
        } else {
            // Without the onboarding component the terms cannot be shown, so the login fails
            // rather than skipping them.
            handleError(LoginResultCode.GENERIC_ERROR, loginRequest)
        }
    }

    // Starts the two-factor authentication or enrollment workflow when it is required
    private fun performTwoFactor(
        response: AuthenticateResponse,
        loginRequest: IAuthenticationComponentAPI.LoginRequest
    ): Boolean {
        // Statuses map as follows: Disabled and NotRequired continue; Unknown continues only when
        // the server sent no allowed destinations; any other status starts the workflow unless a
        // previous pass already finished it, and stops the chain until its receiver fires.
        var proceed = true

        when (response.loginData.twoFactorStatus) {
            TwoFactorAuthenticationStatus.Disabled, TwoFactorAuthenticationStatus.NotRequired -> {
                proceed = true
            }

            TwoFactorAuthenticationStatus.Unknown -> {
                // if destinations are returned, two-factor authentication was not completed.
                proceed = if (response.loginData.twoFactorAllowedDestinations != null) {
                    handleError(LoginResultCode.GENERIC_ERROR, loginRequest)
                } else {
                    true
                }
            }

            else -> if (!response.loginState.twoFactorSuccessful) {
                // EnrollmentRequired leads to the enrollment screen and the other statuses to the
                // authentication screen, as chosen in beginTwoFactorWorkflow.
                beginTwoFactorWorkflow(
                    response,
                    response.loginData.twoFactorStatus == TwoFactorAuthenticationStatus.EnrollmentRequired,
                    loginRequest
                )
                proceed = false
            }
        }

        return proceed
    }

    // Loads the organization's branding settings; login continues once the hosting app reports completion.
    private fun performLoadBrandingSettings(
        response: AuthenticateResponse,
        loginRequest: IAuthenticationComponentAPI.LoginRequest
    ): Boolean {
        // The done flag is set only by the branding receiver, once the hosting app broadcasts
        // completion.
        if (response.loginState.isBrandingSettingsLoadedDone) {
            return true
        }

        val hostingAPI =
            authHostingApi ?: return handleError(LoginResultCode.GENERIC_ERROR, loginRequest)

        resetBrandingSettingsBroadcastReceiver()
        BroadcastManager.registerReceiver(
            getAppContext(),
            getBrandingSettingsBroadcastReceiver(response, loginRequest),
            "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_BRANDING_SETTINGS_TASKS_COMPLETE"
        )
        // The receiver is registered before the tasks start, so a completion broadcast sent while
        // the tasks run is still received.
        hostingAPI.performLoadingBrandingTasks(getAppContext())

        return false
    }

    // User has logged in and flows to MyChart Ref log in for initializing and configuring MyChart Ref
    private fun performMyChartRefAsyncLogin(
        response: AuthenticateResponse,
        loginRequest: IAuthenticationComponentAPI.LoginRequest
    ): Boolean {
        // Central logins skip these tasks entirely; `or` evaluates both flags, which has no side
        // effects here.
        if (response.loginState.isMyChartRefAsyncLoginDone or loginRequest.isWithCentral) {
            return true
        }

        val hostingAPI =
            authHostingApi ?: return handleError(LoginResultCode.GENERIC_ERROR, loginRequest)

        resetMyChartRefBroadcastReceiver()
        BroadcastManager.registerReceiver(
            getAppContext(),
            getMyChartRefBroadcastReceiver(response, loginRequest),
            "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_MY_CHART_REF_TASKS_COMPLETE"
        )
        hostingAPI.performAsyncLoginTasks(getAppContext())

        return false
    }

    // Offer secondary login setup (biometric or passcode) when it is available
    private fun performSecondaryLoginSetup(
        response: AuthenticateResponse,
        loginRequest: IAuthenticationComponentAPI.LoginRequest
    ): Boolean {
        // Both component APIs are required before the feature checks run, so a missing one fails
        // the login even when setup would not have been offered.
        val myChartRefComponent = getMyChartRefComponentAPI()
            ?: return handleError(LoginResultCode.GENERIC_ERROR, loginRequest)
        val onboardingComponent = getOnboardingComponentAPI()
            ?: return handleError(LoginResultCode.GENERIC_ERROR, loginRequest)

        // Setup is offered only when three conditions hold: the user data lists the 2019 HomePage
        // feature, no earlier pass has finished the step, and canPerformSecondaryLogin agrees. If
        // any of them fails, the chain continues.
        return if (response.userData.available2019Features.contains(EpicServicesAvailable2019.HomePage) && !response.loginState.secondaryLoginSetupSuccessful) {
            if (canPerformSecondaryLogin(myChartRefComponent, loginRequest)) {
                val secondaryLoginSetupIntent =
                    onboardingComponent.getSecondaryLoginSetupActivityIntent(getAppContext())
                resetSecondaryLoginSetupBroadcastReceiver()
                BroadcastManager.registerReceiver(
                    getAppContext(),
                    getSecondaryLoginSetupBroadcastReceiver(response, loginRequest),
                    "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_SECONDARY_LOGIN_SETUP_COMPLETE"
                )
                secondaryLoginSetupIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                getAppContext().startActivity(secondaryLoginSetupIntent)
                false
            } else {
                true
            }
        } else {
            true
        }
    }

    // Show the push notification setup screen if the user has not been through it yet
    private fun performMMFCMPushNotificationSetup(
        response: AuthenticateResponse,
        loginRequest: IAuthenticationComponentAPI.LoginRequest
    ): Boolean {
        // The checks run in order: finished on an earlier pass, then the required components, then
        // the app-level switch, the component's setup-complete state and whether the user already
        // saw the notifications onboarding. Any one of the last three skips the screen.
        if (response.loginState.pushNotificationSetupSuccessful) {
            return true
        }

        // A missing component fails the login here only when the step had not already finished on
        // an earlier pass.
        val applicationComponent = getApplicationComponentAPI()
            ?: return handleError(LoginResultCode.GENERIC_ERROR, loginRequest)
        val myChartRefComponent = getMyChartRefComponentAPI()
            ?: return handleError(LoginResultCode.GENERIC_ERROR, loginRequest)
        val onboardingComponent = getOnboardingComponentAPI()
            ?: return handleError(LoginResultCode.GENERIC_ERROR, loginRequest)

        if (!applicationComponent.isPushNotificationSetupEnabled()) {
            return true
        }

        if (myChartRefComponent.isPushNotificationSetupComplete(getAppContext())) {
            return true
        }

        if (myChartRefComponent.hasUserViewedNotificationsOnboarding()) {
            return true
        }

        val pushNotificationSetupIntent =
            onboardingComponent.getPushNotificationSetupActivityIntent(getAppContext())
        resetPushNotificationSetupBroadcastReceiver()
        BroadcastManager.registerReceiver(
            getAppContext(),
            getPushNotificationSetupBroadcastReceiver(response, loginRequest),
            "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_PUSH_NOTIFICATION_SETUP_COMPLETE"
        )
        pushNotificationSetupIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        getAppContext().startActivity(pushNotificationSetupIntent)
        return false
    }

    // Fetch the OIDC federated logout URL for token-based logins, once per response
    private fun performOIDCFederatedLogoutUrlIfNeeded(
        response: AuthenticateResponse,
        loginRequest: IAuthenticationComponentAPI.LoginRequest
    ) {
        // The requested flag is set before the auth-type and feature checks, so the fetch is
        // considered at most once per response and is not retried on later passes.
        if (response.loginState.oidcFederatedLogoutRequested) {
            return
        }
        response.loginState.oidcFederatedLogoutRequested = true

        // Only token, OAuth and central access token logins ask for the federated logout URL;
        // password, passkey and device token logins return here.
        if (loginRequest.authType != IAuthenticationComponentAPI.LoginRequest.AuthType.TOKEN &&
            loginRequest.authType != IAuthenticationComponentAPI.LoginRequest.AuthType.OAUTH_TOKEN &&
            loginRequest.authType != IAuthenticationComponentAPI.LoginRequest.AuthType.CENTRAL_ACCESS_TOKEN
        ) {
            return
        }

        // A missing current context, organization or user context ends this step quietly; the step
        // never stops the login.
        val currentContext = ContextProvider.getInstance().getCurrentContext() ?: return
        val organization = currentContext.organization ?: return
        val userContext = ContextProvider.getInstance().getUserContext(
            currentContext.organization,
            currentContext.users?.firstOrNull()
        ) ?: return

        if (!organization.isFeatureAvailable(SupportedFeature.OIDC_FEDERATED_LOGOUT)) {
            return
        }

        // The request is not awaited and only a success handler is attached, so the chain goes on
        // at once. An empty mobile logout URL is dropped by nullIfEmpty; only a non-empty one is
        // passed to SamlSessionManager.
        GeneratedLoginWebServiceAPI
            .api
            .getFederatedOIDCLogout(userContext)
            .onSuccess { federatedLogoutResponse: GetOIDCFederatedLogoutResponse ->
                StringUtils.nullIfEmpty(federatedLogoutResponse.mobileLogoutUrl)?.let {
                    SamlSessionManager.setJumpLogoutUrl(it)
                }
            }
            .run()
    }

    // Get profile pictures and load them into cache
    private fun preloadPatientAndUserImages(response: AuthenticateResponse) {
        // The flag is set before the lookups, so images are preloaded at most once per response
        // even when the user context is missing on that pass.
        if (response.loginState.isPreloadPatientAndUserImagesDone) {
            return
        }
        response.loginState.isPreloadPatientAndUserImagesDone = true

        val applicationComponentAPI = getApplicationComponentAPI() ?: return
        val userContext = applicationComponentAPI.userContext ?: return
        val context: Context = getAppContext()
        val user = userContext.user ?: return

        // Each photo is first handed to ImageLoader.preload, then getPhoto is called for the user
        // and every patient with a listener that ignores the outcome, so image failures never
        // affect the login.
        ImageLoader.preload(PersonPhotoDataSource(user))
        userContext.patients?.forEach { patient -> ImageLoader.preload(PersonPhotoDataSource(patient)) }

        val listener = PreloadPatientAndUserImagesListener()
        user.getPhoto(context, false, listener)
        userContext.patients?.forEach { patient -> patient.getPhoto(context, false, listener) }
    }

    /**
     * Always returns false, so a step method can write return handleError(...) to end the login
     * and stop the chain in one statement. The result code travels as its int value and is read
     * back by getResultCode.
     */
    private fun handleError(
        code: LoginResultCode,
        loginRequest: IAuthenticationComponentAPI.LoginRequest,
        issue: ReportableIssue? = null
    ): Boolean {
        getApplicationComponentAPI()?.clearLoginProgress()
        sendLoginEvent(
            LoginEventCode.LOGIN_ERROR,
            mapOf(LOGIN_RESULT_CODE_KEY to code.value),
            loginRequest,
            issue,
            null
        )
        getApplicationComponentAPI()?.resetLoginState(getAppContext())
        alreadyLoggingIn = false
        return false
    }

    /**
     * Sorts the server reply into either the full login chain or one error code. Only Success and
     * PasswordExpired can reach completeFullLogin, and only when the server is writable and the
     * hosting application instance exists.
     */
    private fun handleAuthResponse(result: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest) {
        val serverData = result.serverData
        val userData = result.userData

        // A read-only server cannot be logged into
        if (serverData.readOnlyServer) {
            handleError(LoginResultCode.READ_ONLY_SERVER, loginRequest)
            return
        }

        val hostingAPI = IAuthenticationComponentHostingApplication.getInstance()

        if (hostingAPI == null) {
            handleError(LoginResultCode.GENERIC_ERROR, loginRequest)
            return
        }

        // Record whether the user logged in with MyChart Central
        userData.setIsLoginWithCentral(loginRequest.isWithCentral)

        when (result.loginStatus) {
            LoginStatus.Success, LoginStatus.PasswordExpired -> {
                // Worked cases for an expired password. A device-token login gets
                // MUST_USE_PASSWORD when the server offers password services; otherwise its
                // secondary login is disabled and SECONDARY_LOGIN_PASSWORD_CHANGED is sent. Any
                // other login without password services gets PASSWORD_EXPIRED. With them it
                // continues, and performPasswordExpired later shows the change screen.
                if (result.loginStatus == LoginStatus.PasswordExpired) {
                    val canHandlePasswordExpiration = canHandleExpiredPassword(result)

                    // Check if we're trying to login with a device token
                    if (loginRequest.authType == IAuthenticationComponentAPI.LoginRequest.AuthType.DEVICE_TOKEN) {
                        // can't handle password changes from a device token login
                        if (canHandlePasswordExpiration) {
                            // they need to login with username and password instead
                            handleError(LoginResultCode.MUST_USE_PASSWORD, loginRequest)
                        } else {
                            // disable passcode and biometrics, and then let the
                            // user know to login with their username and password
                            loginRequest.phonebookEntry.disableSecondaryLogin(getAppContext())
                            handleError(LoginResultCode.SECONDARY_LOGIN_PASSWORD_CHANGED, loginRequest)
                        }
                        return
                    }

                    // Check to see if this org supports the password expired workflow
                    if (!canHandlePasswordExpiration) {
                        handleError(LoginResultCode.PASSWORD_EXPIRED, loginRequest)
                        return
                    }
                }

                // Fall back to the entered username when the response has none
                val fmtName = StringUtils.nullIfEmpty(userData.username)
                // Example: an empty username in the reply, with "user1" typed, gives "user1"; a
                // non-empty reply value wins over the typed one.
                userData.username = fmtName ?: loginRequest.username

                // Unless the ticket uses OAuth2 with AES128, a patient user is added as its own patient
                val shouldDoFullAccess = (userData.selectedEncryptionMethod != TicketEncryptionMethod.OAUTH2_WITH_AES128)
                // The user's own record is copied into a patient object by serializing it to JSON
                // and reading it back as the patient model, replacing patientData with a
                // one-element list; proxy patients fetched by getInitialPatientAccess are appended
                // to this list.
                if (userData.isPatient && shouldDoFullAccess) {
                    val gson = GsonUtil.getGson(MyChartPatient::class.java)
                    userData.patientData = mutableListOf(gson.fromJson(gson.toJson(userData), MyChartPatient::class.java))
                }

                // The hosting app hears about the initial login before the onboarding steps are
                // computed and before the secondary-method check, so it is told even when that
                // check then ends the login.
                hostingAPI.onInitialLoginCompleted(getAppContext(), result, loginRequest.phonebookEntry, result.loginData.pushNotificationDetails)
                HeadlessAuthValidator.validateNewLoginForInternalBuilds(result, loginRequest)
                HeadlessAuthValidator.validateNewLoginForPatientAccesses(getAppContext(), userData, loginRequest)

                // The onboarding step list is computed once here from this response; later passes
                // of the chain do not recompute it.
                populateOnboardingWorkflow(result, loginRequest)

                // Stop here if the requested secondary login method is blocked
                if (cleanupAndBlockSecondaryLoginIfNecessary(loginRequest)) {
                    return
                }

                completeFullLogin(result, loginRequest)
            }

            LoginStatus.Failed -> {
                // Code choice, first match wins. A central access token login gets the central
                // failure code. A reply allowing a password-reset redirect gets
                // MAX_PASSWORD_EXCEEDED_CAN_RESET or _CAN_NOT_RESET, depending on the hosting app.
                // Exhausted reset tries get their own code. Otherwise central logins get the
                // central failure code and the rest get the status's mapped code.
                handleError(
                    if (loginRequest.authType == IAuthenticationComponentAPI.LoginRequest.AuthType.CENTRAL_ACCESS_TOKEN) {
                        LoginResultCode.COULD_NOT_AUTHENTICATE_WITH_EPIC_ID
                    } else if (result.loginData.canRedirectToPasswordReset) {
                        if (hostingAPI.canLaunchResetPasswordWorkflow(
                                getAppContext(),
                                loginRequest.phonebookEntry
                            )
                        ) {
                            LoginResultCode.MAX_PASSWORD_EXCEEDED_CAN_RESET
                        } else {
                            LoginResultCode.MAX_PASSWORD_EXCEEDED_CAN_NOT_RESET
                        }
                    } else if (result.loginData.maxPasswordResetTriesReached) {
                        LoginResultCode.MAX_PASSWORD_RESET_TRIES_REACHED
                    } else {
                        if (loginRequest.isWithCentral) {
                            LoginResultCode.COULD_NOT_AUTHENTICATE_WITH_EPIC_ID
                        } else {
                            LoginResultCode.getCodeForStatus(result.loginStatus)
                        }
                    },
                    loginRequest
                )
            }

            LoginStatus.SecondaryLoginInvalidAuthToken, LoginStatus.SecondaryLoginDeviceInActive, LoginStatus.SecondaryLoginUnknownError, LoginStatus.SecondaryLoginDeviceNotFound, LoginStatus.SecondaryLoginDisabledByOrganization -> {
                // Reset secondary login for this organization unless the application keeps it, then show the error.
                if (getApplicationComponentAPI()?.keepsSecondaryLoginOnFailure() != true) {
                    // Without the MyChartRef API nothing is reset, but the error is still sent.
                    getMyChartRefComponentAPI()?.resetSecondaryLogin(getAppContext(), loginRequest.phonebookEntry.orgId)
                }
                handleError(LoginResultCode.getCodeForStatus(result.loginStatus), loginRequest)
            }

            LoginStatus.SecondaryLoginPasswordChanged -> {
                // Only device-token logins lose their secondary login here; the same status on
                // other auth types just reports its mapped code.
                if (loginRequest.authType == IAuthenticationComponentAPI.LoginRequest.AuthType.DEVICE_TOKEN) {
                    // disable passcode and biometrics, and then let the
                    // user know to login with their username and password
                    loginRequest.phonebookEntry.disableSecondaryLogin(getAppContext())
                    handleError(LoginResultCode.SECONDARY_LOGIN_PASSWORD_CHANGED, loginRequest)
                } else {
                    handleError(LoginResultCode.getCodeForStatus(result.loginStatus), loginRequest)
                }
            }

            else -> {
                handleError(LoginResultCode.getCodeForStatus(result.loginStatus), loginRequest)
            }
        }
    }

    /**
     * Re-entered after every asynchronous step with the same response and request, so each step
     * must either pass on its loginState flag or return false after arranging the re-entry. The
     * calls before loadCustomStrings run on every pass: the web session reset is guarded by its
     * own flag, but onLoginAuthenticated and saveLastLoginOrg repeat.
     */
    internal fun completeFullLogin(response: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest) {
        // Ensure the web session state is reset once per response
        resetWebSessionState(response)

        getApplicationComponentAPI()?.onLoginAuthenticated()

        // Save the last-used login org ID
        saveLastLoginOrg(getAppContext(), loginRequest)

        // Continue with workflow
        if (!loadCustomStrings(response, loginRequest)) {
            return
        }

        if (!performLoadBrandingSettings(response, loginRequest)) {
            return
        }

        // The recent organization is saved only while none is saved yet; this check also runs on
        // every pass.
        if (getApplicationComponentAPI()?.isRecentOrganizationSaved() != true) {
            getApplicationComponentAPI()?.saveRecentOrganization(getAppContext(), loginRequest.phonebookEntry)
        }

        if (!performTwoFactor(response, loginRequest)) {
            return
        }

        if (!performPasswordExpired(response, loginRequest)) {
            return
        }

        // Patient access is fetched only after two-factor and the password change have finished,
        // and images are preloaded only after patient access has finished.
        if (!getInitialPatientAccess(response, loginRequest)) {
            return
        }

        preloadPatientAndUserImages(response)

        if (!performTermsAndConditions(response, loginRequest)) {
            return
        }

        if (!getFullPatientAccess(response, loginRequest)) {
            return
        }

        if (!performMyChartRefAsyncLogin(response, loginRequest)) {
            return
        }

        if (!performSecondaryLoginSetup(response, loginRequest)) {
            return
        }

        if (!performMMFCMPushNotificationSetup(response, loginRequest)) {
            return
        }

        // The logout URL fetch is not awaited; the theme and completion calls below run right
        // after it is started.
        performOIDCFederatedLogoutUrlIfNeeded(response, loginRequest)

        // The screens after login take the theme of the organization signed in to.
        PEThemeProvider.theme = LoginTheme(getAppContext(), loginRequest.phonebookEntry)

        // handleLoginCompleted decides the outcome: anything but true ends with a generic error
        // even though every step passed.
        val hostingApp = IAuthenticationComponentHostingApplication.getInstance()
        if (hostingApp?.handleLoginCompleted(getAppContext(), loginRequest.isWithCentral) == true) {
            getMyChartRefComponentAPI()?.onLoginCompleted()

            // Set the SAML token in the session manager
            StringUtils.nullIfEmpty(response.loginData.samlToken)?.let {
                SamlSessionManager.setSamlToken(it)
            }

            // The deep link launched after login switches the person context
            deepLinkForLaunch?.options?.add(DeepLinkOption.SwitchPersonContext)

            // For central logins, save the username to the central phonebook entry if applicable
            if (loginRequest.isWithCentral || loginRequest.centralLoginRequestInfo?.orgSupportsMyChartCentral == true) {
                // Central logins save the username from the central entry's prelogin config;
                // ordinary logins at organizations with central support copy the username already
                // saved on their own entry.
                if (loginRequest.shouldRememberUsername()) {
                    val phonebookEntry = loginRequest.centralLoginRequestInfo?.phonebookEntry
                    val username = if (loginRequest.isWithCentral) { phonebookEntry?.preloginConfig?.username } else { loginRequest.phonebookEntry.savedUsername }
                    phonebookEntry?.saveCentralUsername(username, loginRequest.centralLoginRequestInfo)
                }
            }

            // Central logins send no LOGIN_SUCCESS here; they go on to fetch a central access
            // token, whose result later starts a separate login workflow.
            if (loginRequest.isWithCentral) {
                getMyChartCentralAccessToken(loginRequest)
            } else {
                sendLoginEvent(
                    LoginEventCode.LOGIN_SUCCESS,
                    null,
                    loginRequest,
                    null,
                    deepLinkForLaunch
                )
            }

            // Cleared on both branches, so for central logins the flag is already false while the
            // access token request is still running.
            alreadyLoggingIn = false

        } else {
            handleError(LoginResultCode.GENERIC_ERROR, loginRequest)
        }
    }

    /**
     * Guarded by hasSessionBeenCleared, so repeated passes of completeFullLogin reset the web
     * session only once per response.
     */
    private fun resetWebSessionState(response: AuthenticateResponse) {
        if (response.loginState.hasSessionBeenCleared) {
            return
        }
        response.loginState.hasSessionBeenCleared = true
        WebSessionManager.resetSessionState()
    }

    /**
     * Any missing component API returns without updating the onboarding steps, and the login still
     * continues. Steps are added in a fixed order, which is the order handed to the onboarding
     * component.
     */
    private fun populateOnboardingWorkflow(response: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest) {
        val onboardingCAPI = getOnboardingComponentAPI() ?: return
        val applicationCAPI = getApplicationComponentAPI() ?: return
        val mychartRefCAPI = getMyChartRefComponentAPI() ?: return
        val homepageCAPI = getHomePageComponentAPI() ?: return

        val serverData = response.serverData
        val context = getAppContext()

        // 1. Determine which steps are appropriate
        val onboardingSteps: MutableList<IOnboardingComponentAPI.OnboardingStep> = mutableListOf()

        // 1.1. If necessary, enroll in two-factor authentication.
        if (response.loginData.twoFactorStatus == TwoFactorAuthenticationStatus.EnrollmentRequired) {
            onboardingSteps.add(IOnboardingComponentAPI.OnboardingStep.TWO_FACTOR_ENROLLMENT)
        }

        // 1.2. If necessary, reset an expired password.
        if (response.loginStatus == LoginStatus.PasswordExpired && canHandleExpiredPassword(response)) {
            onboardingSteps.add(IOnboardingComponentAPI.OnboardingStep.REQUIRED_PASSWORD_RESET)
        }

        // 1.3. Accept organization terms and conditions
        if (serverData.showTerms != TermsStatus.DoNotShow) {
            onboardingSteps.add(IOnboardingComponentAPI.OnboardingStep.ORG_TERMS_CONDITIONS)
        }

        // 1.4. Setup secondary login
        if (canPerformSecondaryLogin(mychartRefCAPI, loginRequest)) {
            onboardingSteps.add(IOnboardingComponentAPI.OnboardingStep.SECONDARY_LOGIN_SETUP)
        }

        // 1.5. Configure push notifications
        if (applicationCAPI.isPushNotificationSetupEnabled() && !mychartRefCAPI.hasUserViewedNotificationsOnboarding()) {
            onboardingSteps.add(IOnboardingComponentAPI.OnboardingStep.SELF_SUBMITTED_PUSH_NOTIFICATIONS_SETUP)
        }

        // 1.6. Home page welcome for patients
        val userContext = applicationCAPI.userContext
        // Example: a patient for whom shouldShowHomePage is false gets the welcome step when push
        // setup is disabled, or when it is enabled but hasPendingTerms is true; a non-patient or a
        // null user context never gets it.
        if (userContext != null && response.userData.isPatient && !homepageCAPI.shouldShowHomePage(context, userContext) && (!applicationCAPI.isPushNotificationSetupEnabled() || mychartRefCAPI.hasPendingTerms())) {
            onboardingSteps.add(IOnboardingComponentAPI.OnboardingStep.HOME_PAGE_WELCOME)
        }

        // 2. Pass them off to the onboarding component, which is responsible for individual step requirements
        onboardingCAPI.updateMidLoginOnboardingSteps(onboardingSteps)

    }

    /**
     * getPhoto takes a listener; both outcomes are ignored here because preloading only needs the
     * fetch to happen.
     */
    private class PreloadPatientAndUserImagesListener : ImageDownloadListener {
        override fun onSuccess(bitmap: Bitmap?, contentType: ImageContentType?) {
            // do nothing
        }

        override fun onFailure(exceptionType: ImageWebServiceExceptionType?) {
            // do nothing
        }
    }

    /**
     * Returns true to continue, and false when it either started the patient-access request, which
     * re-enters completeFullLogin on success, or failed. The done flag is set only after both
     * component checks pass, and before the request, so the re-entry passes straight through.
     */
    private fun getInitialPatientAccess(response: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest): Boolean {
        if (response.loginState.isGetPatientAccessDone) {
            return true
        }

        val myChartRefAPI: IMyChartRefComponentAPI = getMyChartRefComponentAPI()
            ?: return handleError(LoginResultCode.GENERIC_ERROR, loginRequest)

        val applicationCAPI = getApplicationComponentAPI()
        val userContext = applicationCAPI?.userContext
            ?: return handleError(LoginResultCode.GENERIC_ERROR, loginRequest)

        response.loginState.isGetPatientAccessDone = true
        val user: MyChartUser = response.userData
        val remoteFollowupRequired: Boolean

        // check whether the current session uses headless auth
        val isManagedAuth = getAuthenticationComponentAPI()?.isCurrentSessionHeadlessAuth() ?: false

        // check if patient is able access proxy information
        val canProxyAccess = !loginRequest.isWithCentral && response.userData.hasSecurityPoint("PROXYACCESS")

        // Proxy patients are fetched only for sessions that are not headless auth, not central,
        // and whose user has the PROXYACCESS security point. In every other case the hosting app
        // is told about patientData as it stands and the chain goes on.
        if (!isManagedAuth && canProxyAccess) {
            // check whether remote proxy follow-up is needed
            remoteFollowupRequired = user.available2024Features.contains(EpicServicesAvailable2024.REMOTE_PROXY_ACCESS)
                    && response.loginData.remoteProxyFollowUpRequired
                    && myChartRefAPI.getNotificationPermissionGranted(getAppContext()) == true

            // Remote follow-up is requested only when the 2024 remote proxy feature is listed, the
            // login data asks for follow-up and notification permission is granted; a null
            // permission answer counts as not granted.
            GeneratedLoginWebServiceAPI
                .api
                .getPatientAccesses(userContext, true, remoteFollowupRequired)
                .onSuccess { patients: GetPatientAccessesResponse? ->
                    user.patientData.addAll(patients ?: emptyList())
                    // A null response adds no patients; the fetched ones are appended after the
                    // user's own patient entry before the hosting app is notified and the chain
                    // resumes.
                    authHostingApi?.onPatientsLoaded(user.patientData)
                    completeFullLogin(response, loginRequest)
                }
                .onFailure { _: WebServiceFailedException? ->
                    handleError(
                        LoginResultCode.WEBSERVICE_ERROR,
                        loginRequest
                    )
                }
                .run()
        } else {
            authHostingApi?.onPatientsLoaded(user.patientData)
            return true
        }

        return false
    }

    /**
     * Stops the chain only for a missing organization; the feature-access request below is started
     * and not awaited. The done flag is set first, so the checks run once per response.
     */
    private fun getFullPatientAccess(response: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest): Boolean {
        if (response.loginState.fullPatientAccessDone) {
            // If we've already been through the flow, no need to do it again
            return true
        }
        response.loginState.fullPatientAccessDone = true

        // When takeIfTrue gives a non-null value for the PROXYACCESS security point, the step ends
        // here and no feature access is requested.
        if (response.userData.hasSecurityPoint("PROXYACCESS").takeIfTrue() != null) {
            return true
        }

        val context = ContextProvider.getInstance().getCurrentContext()
        val organization = context?.organization
            ?: return handleError(LoginResultCode.GENERIC_ERROR, loginRequest)

        // Request full feature access information when remote proxy follow-up is required
        val myChartRefAPI = getMyChartRefComponentAPI()
        // A missing component API or a null permission answer counts as false.
        val userLoggedInWithProxyAccess = myChartRefAPI?.getNotificationPermissionGranted(getAppContext()) ?: false
        if (organization.isFeatureAvailable(SupportedFeature.REMOTE_PROXY_ACCESS) && response.loginData.remoteProxyFollowUpRequired && userLoggedInWithProxyAccess) {
            getAuthenticationComponentAPI()?.getFullFeatureAccessInformation(getAppContext(), null)
        }

        return true
    }

    /**
     * Each missing link, from the user context to the central endpoint, ends the login with the
     * central failure code. The redirect URL is the login request's own organization URL with
     * /accesstoken/authenticate appended; a null URL throws at the non-null assertion.
     */
    private fun getMyChartCentralAccessToken(loginRequest: IAuthenticationComponentAPI.LoginRequest) {
        if (getApplicationComponentAPI()?.userContext == null) {
            handleError(LoginResultCode.COULD_NOT_AUTHENTICATE_WITH_EPIC_ID, loginRequest)
            return
        }
        val centralLoginInfo = loginRequest.centralLoginRequestInfo
            ?: run {
                handleError(LoginResultCode.COULD_NOT_AUTHENTICATE_WITH_EPIC_ID, loginRequest)
                return
            }
        val phonebookEntry = centralLoginInfo.phonebookEntry
            ?: run {
                handleError(LoginResultCode.COULD_NOT_AUTHENTICATE_WITH_EPIC_ID, loginRequest)
                return
            }
        val centralConfig = phonebookEntry.preloginConfig
            ?: run {
                handleError(LoginResultCode.COULD_NOT_AUTHENTICATE_WITH_EPIC_ID, loginRequest)
                return
            }

        val orgEndpointToUse = centralConfig.centralEndpoint
            ?: run {
                handleError(LoginResultCode.COULD_NOT_AUTHENTICATE_WITH_EPIC_ID, loginRequest)
                return
            }

        val orgUrl = loginRequest.phonebookEntry.url!!
        val centralRedirectUrl = "$orgUrl/accesstoken/authenticate"
        // Success and failure both land in didFinishGetMyChartCentralAccessToken; failure passes
        // null for the response and entry, which maps to the central failure code.
        MyChartCentralAccessTokenServiceAPI.getMyChartCentralAccessTokenService(orgUrl, orgEndpointToUse, centralRedirectUrl, "token",
        "openid", { didFinishGetMyChartCentralAccessToken(it, phonebookEntry, loginRequest) }, {
                didFinishGetMyChartCentralAccessToken(null, null, loginRequest)
            }).run()
    }

    /**
     * Clears the central login state first, whatever the outcome. Example: an empty token with
     * expiresIn of 3600 gives the no-linked-accounts code; an empty token with expiresIn of 0
     * gives the central failure code; a non-empty token launches a new login workflow for the
     * entry's organization with that token.
     */
    private fun didFinishGetMyChartCentralAccessToken(response: MyChartCentralAccessTokenServiceAPI.MyChartCentralAccessTokenResponse?, phonebookEntry: IPEPhonebookEntry?, loginRequest: IAuthenticationComponentAPI.LoginRequest) {
        clearLoginWithCentralState()

        if (response == null) {
            handleError(LoginResultCode.COULD_NOT_AUTHENTICATE_WITH_EPIC_ID, loginRequest)
            return
        } else if (response.accessToken.isNullOrEmpty()) {
            if (response.expiresIn > 0) {
                handleError(LoginResultCode.EPIC_ID_NO_LINKED_ACCOUNTS, loginRequest)
            } else {
                handleError(LoginResultCode.COULD_NOT_AUTHENTICATE_WITH_EPIC_ID, loginRequest)
            }
            return
        }

        phonebookEntry ?: run {
            handleError(LoginResultCode.COULD_NOT_AUTHENTICATE_WITH_EPIC_ID, loginRequest)
            return
        }

        // Login with the access token
        LoginFragment.launchLoginWorkflow(
            getAppContext(),
            LoginWorkflowData(phonebookEntry.orgId, LoginWorkflowData.Workflow.CentralAccessTokenLogin(response.accessToken))
        )
    }

    /**
     * Resets progress and login state, clears alreadyLoggingIn so performLogin does not drop the
     * follow-up access-token login, and removes the user's session affinity cookie and central
     * flag.
     */
    private fun clearLoginWithCentralState() {
        getApplicationComponentAPI()?.clearLoginProgress()
        getApplicationComponentAPI()?.resetLoginState(getAppContext())
        alreadyLoggingIn = false
        val userContext = getApplicationComponentAPI()?.userContext
        userContext?.user?.setSessionAffinityCookie(null)
        userContext?.user?.setIsLoginWithCentral(false)
    }

    /**
     * Every event carries the event code, the organization ID and whether the auth type is TOKEN,
     * OAUTH_TOKEN or CENTRAL_ACCESS_TOKEN; extras, the issue and the deep link are added only when
     * non-null.
     */
    private fun sendLoginEvent(
        eventCode: LoginEventCode,
        extras: Map<String, Int>?,
        request: IAuthenticationComponentAPI.LoginRequest,
        issue: ReportableIssue?,
        deepLink: IDeepLink?
    ) {
        val loginEvent = Intent(LoginFragment.ACTION_LOGIN_EVENT)
        val map = mutableMapOf<String, Any>(
            LOGIN_EVENT_CODE_KEY to eventCode.value,
            LOGIN_ORG_ID_KEY to request.phonebookEntry.orgId,
            LOGIN_IS_TOKEN_KEY to (request.authType == IAuthenticationComponentAPI.LoginRequest.AuthType.OAUTH_TOKEN || request.authType == IAuthenticationComponentAPI.LoginRequest.AuthType.TOKEN || request.authType == IAuthenticationComponentAPI.LoginRequest.AuthType.CENTRAL_ACCESS_TOKEN)
        )

        if (extras != null) {
            map.putAll(extras)
        }

        if (issue != null) {
            map[LOGIN_REPORTABLE_ISSUE_KEY] = issue
        }

        if (deepLink != null) {
            map[LOGIN_DEEP_LINK_KEY] = deepLink
        }

        // Every value goes through the Serializable overload of putExtra; an issue or deep link
        // that is not Serializable would make the cast throw. A Bundle keeps the boxed value, so
        // the int, string and boolean extras are still read by getIntExtra, getStringExtra and
        // getBooleanExtra.
        for ((key, value) in map) {
            loginEvent.putExtra(key, value as Serializable)
        }

        // add pending login event
        LoginFragment.setPendingLoginEvent(loginEvent)

        BroadcastManager.sendBroadcast(getAppContext(), loginEvent)
    }

    /**
     * Throws IllegalStateException when the application component or its context is missing, so a
     * step that needs a context throws instead of skipping itself.
     */
    private fun getAppContext(): Context {
        val applicationComponent = getApplicationComponentAPI()
        val appContext = applicationComponent?.appContext
        if (appContext != null) {
            return appContext
        }

        throw IllegalStateException("IApplicationComponentAPI::getAppContext is null!")
    }

    // Whether the hosting application has disabled headless auth
    private fun isLegacyAuthOverrideSet():Boolean {
        // A missing hosting API counts as not overridden.
        return authHostingApi?.isHeadlessAuthDisabled() ?: false
    }

    // Broadcast Receiver Handling

    private fun beginTwoFactorWorkflow(
        response: AuthenticateResponse,
        isEnrollmentRequired: Boolean,
        loginRequest: IAuthenticationComponentAPI.LoginRequest
    ) {
        // A missing authentication or application API or user context returns before any screen is
        // launched or event is sent.
        val authenticationAPI = getAuthenticationComponentAPI() ?: return
        val applicationAPI = getApplicationComponentAPI() ?: return
        val userContext = applicationAPI.userContext ?: return
        val context = getAppContext()

        val supportsTwoFactorInformationRequest = response.userData.available2022Features.contains(EpicServicesAvailable2022.TWO_FACTOR_INFO_FOR_LOGIN)
        // Authentication on a server without the 2022 two-factor info feature builds the
        // information from the login data. The comma-separated destinations are split, so
        // "email,sms" gives two entries and a missing value gives none. Enrollment, or a server
        // with the feature, loads the information through the authentication API first.
        if (!isEnrollmentRequired && !supportsTwoFactorInformationRequest) {
            val allowedTwoFactorDestinations = response.loginData.twoFactorAllowedDestinations?.split(",") ?: emptyList()
            // Trusted devices are offered only when allowed and when no expired-password flow
            // follows.
            val twoFactorInformation = TwoFactorInformation(
                allowedTwoFactorDestinations.toTypedArray(),
                response.loginData.allowTrustedDevices && !shouldHandleExpiredPassword(response),
                response.loginData.maskedEmail,
                response.loginData.maskedPhone
            )

            // pass out the intent.
            val intent = authenticationAPI.getIntentForTwoFactorAuthentication(
                context,
                userContext,
                twoFactorInformation
            )

            // add observer for when the provided workflow completes
            if (intent != null) {
                launchActivityForTwoFactorWorkflow(response, intent, loginRequest)
            } else {
                handleError(LoginResultCode.GENERIC_ERROR, loginRequest)
            }
            return
        }

        // Need the proper information first
        authenticationAPI.loadTwoFactorInformation(
            userContext,
            { twoFactorInformation ->
                // pass out the intent.
                val intent = if (isEnrollmentRequired) {
                    authenticationAPI.getIntentForTwoFactorEnrollment(
                        context,
                        userContext,
                        twoFactorInformation
                    )
                } else {
                    authenticationAPI.getIntentForTwoFactorAuthentication(
                        context,
                        userContext,
                        twoFactorInformation
                    )
                }

                // add observer for when the provided workflow completes
                if (intent != null) {
                    launchActivityForTwoFactorWorkflow(response, intent, loginRequest)
                } else {
                    handleError(LoginResultCode.GENERIC_ERROR, loginRequest)
                }
            },
            { handleError(LoginResultCode.WEBSERVICE_ERROR, loginRequest) }
        )
    }

    /**
     * Shared by both two-factor branches: the receiver bound to this response is registered before
     * the screen starts, and its completion re-enters completeFullLogin.
     */
    private fun launchActivityForTwoFactorWorkflow(
        response: AuthenticateResponse,
        intent: Intent,
        loginRequest: IAuthenticationComponentAPI.LoginRequest
    ) {
        resetTwoFactorAuthenticationBroadcastReceiver()
        BroadcastManager.registerReceiver(
            getAppContext(),
            getTwoFactorAuthenticationBroadcastReceiver(response, loginRequest),
            "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_TWO_FACTOR_COMPLETE"
        )
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        getAppContext().startActivity(intent)
    }

    /**
     * Returns the cached receiver when one exists, else builds one bound to this response and
     * request. Each step therefore calls the matching reset first, so the new receiver is bound to
     * the current response rather than an older one.
     */
    @Synchronized
    private fun getSecondaryLoginSetupBroadcastReceiver(
        response: AuthenticateResponse,
        loginRequest: IAuthenticationComponentAPI.LoginRequest
    ): BroadcastReceiver {
        return secondaryLoginSetupBroadcastReceiver ?: SecondaryLoginSetupBroadcastReceiver(
            response,
            loginRequest
        )
            .also { secondaryLoginSetupBroadcastReceiver = it }
    }

    /**
     * Unregisters and forgets the receiver; when none is held it does nothing, so a second call
     * has no effect.
     */
    @Synchronized
    private fun resetSecondaryLoginSetupBroadcastReceiver() {
        if (secondaryLoginSetupBroadcastReceiver != null) {
            BroadcastManager.unregisterReceiver(
                getAppContext(),
                secondaryLoginSetupBroadcastReceiver
            )
            secondaryLoginSetupBroadcastReceiver = null
        }
    }

    @Synchronized
    private fun getTwoFactorAuthenticationBroadcastReceiver(
        response: AuthenticateResponse,
        loginRequest: IAuthenticationComponentAPI.LoginRequest
    ): BroadcastReceiver {
        return twoFactorAuthenticationBroadcastReceiver
            ?: TwoFactorAuthenticationBroadcastReceiver(response, loginRequest)
                .also { twoFactorAuthenticationBroadcastReceiver = it }
    }

    @Synchronized
    private fun resetTwoFactorAuthenticationBroadcastReceiver() {
        if (twoFactorAuthenticationBroadcastReceiver != null) {
            BroadcastManager.unregisterReceiver(
                getAppContext(),
                twoFactorAuthenticationBroadcastReceiver
            )
            twoFactorAuthenticationBroadcastReceiver = null
        }
    }

    @Synchronized
    private fun getPasswordChangeBroadcastReceiver(response: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest): BroadcastReceiver {
        return passwordChangeBroadcastReceiver ?: PasswordChangeBroadcastReceiver(response, loginRequest).also { passwordChangeBroadcastReceiver = it }
    }

    @Synchronized
    private fun resetPasswordExpiredBroadcastReceiver() {
        if (passwordChangeBroadcastReceiver != null) {
            BroadcastManager.unregisterReceiver(getAppContext(), passwordChangeBroadcastReceiver)
            passwordChangeBroadcastReceiver = null
        }
    }

    @Synchronized
    private fun getPushNotificationSetupBroadcastReceiver(response: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest): BroadcastReceiver {
        return pushNotificationSetupBroadcastReceiver ?: PushNotificationSetupBroadcastReceiver(response, loginRequest).also { pushNotificationSetupBroadcastReceiver = it }
    }

    @Synchronized
    private fun resetPushNotificationSetupBroadcastReceiver() {
        if (pushNotificationSetupBroadcastReceiver != null) {
            BroadcastManager.unregisterReceiver(getAppContext(), pushNotificationSetupBroadcastReceiver)
            pushNotificationSetupBroadcastReceiver = null
        }
    }

    @Synchronized
    private fun getTermsAndConditionsBroadcastReceiver(
        response: AuthenticateResponse,
        loginRequest: IAuthenticationComponentAPI.LoginRequest
    ): BroadcastReceiver {
        return termsAndConditionsBroadcastReceiver
            ?: TermsAndConditionsBroadcastReceiver(response, loginRequest)
                .also { termsAndConditionsBroadcastReceiver = it }
    }

    @Synchronized
    private fun resetTermsAndConditionsBroadcastReceiver() {
        if (termsAndConditionsBroadcastReceiver != null) {
            BroadcastManager.unregisterReceiver(
                getAppContext(),
                termsAndConditionsBroadcastReceiver
            )
            termsAndConditionsBroadcastReceiver = null
        }
    }

    @Synchronized
    private fun getMyChartRefBroadcastReceiver(response: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest): BroadcastReceiver {
        return mychartRefBroadcastReceiver ?: MyChartRefBroadcastReceiver(response, loginRequest).also { mychartRefBroadcastReceiver = it }
    }

    @Synchronized
    private fun resetMyChartRefBroadcastReceiver() {
        if (mychartRefBroadcastReceiver != null) {
            BroadcastManager.unregisterReceiver(getAppContext(), mychartRefBroadcastReceiver)
            mychartRefBroadcastReceiver = null
        }
    }

    @Synchronized
    private fun getBrandingSettingsBroadcastReceiver(response: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest): BroadcastReceiver {
        return brandingSettingsBroadcastReceiver ?: BrandingSettingsBroadcastReceiver(response, loginRequest).also { brandingSettingsBroadcastReceiver = it }
    }

    @Synchronized
    private fun resetBrandingSettingsBroadcastReceiver() {
        if (brandingSettingsBroadcastReceiver != null) {
            BroadcastManager.unregisterReceiver(getAppContext(), brandingSettingsBroadcastReceiver)
            brandingSettingsBroadcastReceiver = null
        }
    }

    /**
     * First step of the chain, skipped for central logins. The flag is set only inside a
     * successful callback, which then re-enters completeFullLogin; an unsuccessful callback ends
     * the login. Returning false makes the chain wait for that callback.
     */
    private fun loadCustomStrings(response: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest): Boolean {
        if (response.loginState.isCustomStringsLoadingDone || loginRequest.isWithCentral) {
            return true
        }

        val hostingAPI =
            authHostingApi ?: return handleError(LoginResultCode.GENERIC_ERROR, loginRequest)

        hostingAPI.loadCustomStrings { success ->
            if (success) {
                response.loginState.isCustomStringsLoadingDone = true
                completeFullLogin(response, loginRequest)
            } else {
                handleError(LoginResultCode.GENERIC_ERROR, loginRequest)
            }
        }
        return false
    }

    /**
     * A feature counts as missing an icon only when both getIcon and the icon field are null. A
     * feature with a name and an icon returns unchanged, and so does one with an empty uri, even
     * when something is missing.
     */
    @JvmStatic
    fun populateMissingInfo(context: Context, loginFeature: LoginFeature): LoginFeature {
        var mutableFeature = loginFeature
        val isMissingName = StringUtils.isNullOrEmpty(loginFeature.name)
        val isMissingIcon = loginFeature.getIcon(context) == null && loginFeature.icon == null
        if (!isMissingName && !isMissingIcon) {
            return loginFeature
        }

        if (!StringUtils.isNullOrEmpty(loginFeature.uri)) {
            // AppUriType may be null, we handle this in the default case
            when (loginFeature.appUriType) {
                // FAQ gets a localized default name. Mail, Phone and SMS get a type icon and fall
                // back to the native target as their name. Any other or null type only gets the
                // generic icon.
                LoginFeature.AppUriType.FAQ -> mutableFeature =
                    populateMissingInfoForFAQ(context, loginFeature)

                LoginFeature.AppUriType.Mail -> mutableFeature =
                    populateMissingInfoForMail(context, loginFeature)

                LoginFeature.AppUriType.Phone, LoginFeature.AppUriType.SMS -> mutableFeature =
                    populateMissingInfoForPhone(context, loginFeature)

                else -> mutableFeature = populateMissingIcon(context, loginFeature)
            }
        }

        return mutableFeature
    }

    @JvmStatic
    fun populateMissingInfoForFAQ(context: Context, loginFeature: LoginFeature): LoginFeature {
        // Whitespace-only names are replaced here, while the mail and phone helpers replace only
        // null or empty names.
        if (StringUtils.isNullOrWhiteSpace(loginFeature.name)) {
            loginFeature.name = context.resources.getString(R.string.wp_login_faqs)
        }

        // The helpers change loginFeature in place and return the same object.
        return populateMissingIcon(context, loginFeature)
    }

    @JvmStatic
    fun populateMissingInfoForMail(context: Context?, loginFeature: LoginFeature): LoginFeature {
        // A null context skips every icon change, though the name is still filled in.
        if (context != null && loginFeature.getIcon(context) == null && loginFeature.icon == null) {
            loginFeature.icon = LocalImageDataSource(context, R.drawable.wp_icon_email)
        }

        if (StringUtils.isNullOrEmpty(loginFeature.name)) {
            loginFeature.name = loginFeature.nativeAppUriTarget
        }

        return populateMissingIcon(context, loginFeature)
    }

    @JvmStatic
    fun populateMissingInfoForPhone(context: Context?, loginFeature: LoginFeature): LoginFeature {
        if (context != null && loginFeature.getIcon(context) == null && loginFeature.icon == null) {
            // The SMS icon is chosen by a substring test on the uri, not by appUriType.
            if (loginFeature.uri.contains("sms")) {
                loginFeature.icon = LocalImageDataSource(context, R.drawable.wp_sms_delivery_method_icon)
            } else {
                loginFeature.icon = LocalImageDataSource(context, R.drawable.wp_icon_call)
            }
        }

        if (StringUtils.isNullOrEmpty(loginFeature.name)) {
            loginFeature.name = loginFeature.nativeAppUriTarget
        }

        // After a type icon is set above, populateMissingIcon does nothing, since the icon field
        // is then non-null.
        return populateMissingIcon(context, loginFeature)
    }

    private fun populateMissingIcon(context: Context?, loginFeature: LoginFeature): LoginFeature {
        if (context != null && loginFeature.getIcon(context) == null && loginFeature.icon == null) {
            // Last-resort icon, tinted white through DrawableCompat on the drawable held by this
            // data source.
            val icon = LocalImageDataSource(context, R.drawable.wp_circle_with_question_mark)
            DrawableCompat.setTint(icon.drawable, Color.WHITE)
            loginFeature.icon = icon
        }

        return loginFeature
    }

    // Methods for retrieving objects from external sources related to login

    @JvmStatic
    fun getDeepLink(loginEvent: Intent?): IDeepLink? {
        // Null when the intent or the extra is missing; only LOGIN_SUCCESS events can carry a deep
        // link, and only when deepLinkForLaunch was set.
        return loginEvent?.getTypedExtra(LOGIN_DEEP_LINK_KEY, IDeepLink::class.java)
    }

    @JvmStatic
    fun getResultCode(loginEvent: Intent?): LoginResultCode {
        if (loginEvent != null) {
            // Example: a START_LOGIN event has no result code, so the default UNKNOWN value comes
            // back and maps to UNKNOWN.
            return LoginResultCode.fromInt(loginEvent.getIntExtra(LOGIN_RESULT_CODE_KEY, LoginResultCode.UNKNOWN.value))
        }

        return LoginResultCode.UNKNOWN
    }

    @JvmStatic
    fun getEventCode(loginEvent: Intent?): LoginEventCode {
        if (loginEvent != null) {
            // Unknown ints, such as 0, fall back to UNKNOWN through fromInt.
            return LoginEventCode.fromInt(loginEvent.getIntExtra(LOGIN_EVENT_CODE_KEY, LoginEventCode.UNKNOWN.value))
        }

        return LoginEventCode.UNKNOWN
    }

    @JvmStatic
    fun getOrgId(loginEvent: Intent?): String? {
        // Null for a null intent; the org ID comes from the request's phonebook entry.
        return loginEvent?.getStringExtra(LOGIN_ORG_ID_KEY)
    }

    @JvmStatic
    fun isTokenAuthEvent(loginEvent: Intent?): Boolean {
        // True only for TOKEN, OAUTH_TOKEN and CENTRAL_ACCESS_TOKEN requests.
        return loginEvent?.getBooleanExtra(LOGIN_IS_TOKEN_KEY, false) ?: false
    }

    /**
     * Central logins save the central entry's org ID; all others save the current context's
     * organization identifier, not the request's. A null chosen ID writes nothing and keeps the
     * previous value. commit writes synchronously, hence the lint suppression.
     */
    @SuppressLint("ApplySharedPref")
    private fun saveLastLoginOrg(
        context: Context?,
        loginRequest: IAuthenticationComponentAPI.LoginRequest
    ) {
        val currentContext: OrganizationContext? = ContextProvider.getInstance().getCurrentContext()
        val currentOrgID: String? = currentContext?.getOrganization()?.getIdentifier()

        // Org ID of the central phonebook entry
        val myPhonebookOrgID = loginRequest.centralLoginRequestInfo?.phonebookEntry?.orgId

        // Central logins save the central phonebook entry's org instead of the current org
        val finalOrgIDGuess = (if (loginRequest.isWithCentral) {
            myPhonebookOrgID
        } else {
            currentOrgID
        }) ?: return

        context?.getSharedPreferences(LOGIN_LAST_ORG_PREFS, Context.MODE_PRIVATE)?.edit()
            ?.apply {
                putString(LOGIN_LAST_ORG_KEY, finalOrgIDGuess)
                commit()
            }
    }

    /**
     * Null when the context is null or nothing was ever saved.
     */
    @JvmStatic
    fun getLastLoginOrg(context: Context?): String? {
        return context?.getSharedPreferences(LOGIN_LAST_ORG_PREFS, Context.MODE_PRIVATE)
            ?.getString(LOGIN_LAST_ORG_KEY, null)
    }

    // Enumerables for login results

    enum class LoginEventCode(val value: Int) {
        /**
         * These int values travel in the event intent and fromInt maps them back, so each must
         * stay distinct.
         */
        UNKNOWN(-1),
        START_LOGIN(1),
        LOGIN_ERROR(2),
        LOGIN_SUCCESS(3);

        companion object {
            fun fromInt(value: Int): LoginEventCode {
                // An unmatched value returns UNKNOWN.
                return entries.find { it.value == value } ?: UNKNOWN
            }
        }
    }

    // Receivers of the login steps that run on other screens

    /**
     * Waits for one step's completion broadcast. A step that reports failure, through a false
     * [EXTRA_STEP_SUCCEEDED], ends the login with an error; otherwise [markDone] records the step
     * and the login chain goes on.
     */
    private class LoginStepBroadcastReceiver(
        private val response: AuthenticateResponse,
        private val loginRequest: IAuthenticationComponentAPI.LoginRequest,
        private val markDone: (LoginState) -> Unit,
        private val reset: () -> Unit
    ) : BroadcastReceiver() {
        /**
         * Unregisters itself first, so a second completion broadcast finds no receiver and the
         * chain does not resume twice, and the next registration for this step builds a fresh
         * receiver. A broadcast without the extra counts as success, since the default is true.
         */
        override fun onReceive(context: Context, intent: Intent) {
            reset()
            if (!intent.getBooleanExtra(EXTRA_STEP_SUCCEEDED, true)) {
                handleError(LoginResultCode.GENERIC_ERROR, loginRequest)
                return
            }
            // The flag is set before re-entering completeFullLogin, so the finished step passes on
            // the next pass instead of relaunching its screen.
            markDone(response.loginState)
            completeFullLogin(response, loginRequest)
        }
    }

    /**
     * Factory functions named like classes; each binds one loginState flag and the matching reset
     * method to a LoginStepBroadcastReceiver.
     */
    private fun SecondaryLoginSetupBroadcastReceiver(response: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest): BroadcastReceiver =
        LoginStepBroadcastReceiver(response, loginRequest, { it.secondaryLoginSetupSuccessful = true }, ::resetSecondaryLoginSetupBroadcastReceiver)

    private fun TwoFactorAuthenticationBroadcastReceiver(response: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest): BroadcastReceiver =
        LoginStepBroadcastReceiver(response, loginRequest, { it.twoFactorSuccessful = true }, ::resetTwoFactorAuthenticationBroadcastReceiver)

    /**
     * Marks passwordExpiredSuccessful, the flag that performPasswordExpired checks before showing
     * the change screen again.
     */
    private fun PasswordChangeBroadcastReceiver(response: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest): BroadcastReceiver =
        LoginStepBroadcastReceiver(response, loginRequest, { it.passwordExpiredSuccessful = true }, ::resetPasswordExpiredBroadcastReceiver)

    private fun PushNotificationSetupBroadcastReceiver(response: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest): BroadcastReceiver =
        LoginStepBroadcastReceiver(response, loginRequest, { it.pushNotificationSetupSuccessful = true }, ::resetPushNotificationSetupBroadcastReceiver)

    private fun TermsAndConditionsBroadcastReceiver(response: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest): BroadcastReceiver =
        LoginStepBroadcastReceiver(response, loginRequest, { it.termsAndConditionsSuccessful = true }, ::resetTermsAndConditionsBroadcastReceiver)

    private fun MyChartRefBroadcastReceiver(response: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest): BroadcastReceiver =
        LoginStepBroadcastReceiver(response, loginRequest, { it.isMyChartRefAsyncLoginDone = true }, ::resetMyChartRefBroadcastReceiver)

    private fun BrandingSettingsBroadcastReceiver(response: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest): BroadcastReceiver =
        LoginStepBroadcastReceiver(response, loginRequest, { it.isBrandingSettingsLoadedDone = true }, ::resetBrandingSettingsBroadcastReceiver)

    /** Boolean extra of a step's completion broadcast: false when the step failed or was cancelled. */
    const val EXTRA_STEP_SUCCEEDED = "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#EXTRA_STEP_SUCCEEDED"
}
