/*
 * Backs one organization card on the login screen. It holds the card's OrganizationLogin and one
 * OrganizationCardUiState flow that the UI observes, and it moves the card between the LoginMode
 * values OneField, EpicID, Local, UsernamePassword, Secondary and HideAll. setOrganization must
 * run first: until then organization is null and most actions return early, and it is
 * setOrganization that fills the state from the phonebook entry, labels, login methods and stored
 * central login info before it picks the starting mode. From OneField, onContinueButtonSelected
 * asks the central prelogin service about email-shaped names and routes to EpicID, to Local, or to
 * a passkey prompt through onPasskeySelected. loginMode is written only in setLoginMode, and
 * tempMyChartCentralLoginInfo carries the username and passkey state that the passkey and
 * credential calls read and update.
 */
package com.brivitra.patientengagement.authentication.login.models

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.ScrollState
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.activities.SSOLoginActivity
import com.brivitra.patientengagement.authentication.login.activities.SamlLoginActivity
import com.brivitra.patientengagement.authentication.login.fragments.EnterPasscodeDialogFragment
import com.brivitra.patientengagement.authentication.login.fragments.LoginFragment
import com.brivitra.patientengagement.authentication.login.fragments.SupportOptionsFragment
import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper
import com.brivitra.patientengagement.authentication.login.utilities.MyChartCentralPreloginServiceAPI
import com.brivitra.patientengagement.authentication.login.utilities.PreloginDeeplinkManager
import com.brivitra.patientengagement.authentication.login.utilities.UniversalLoginReportingServiceAPI
import com.brivitra.patientengagement.authentication.login.utilities.authHostingApi
import com.brivitra.patientengagement.authentication.passkey.PasskeyUtilities.CredentialResult
import com.brivitra.patientengagement.authentication.utilities.RestrictedAccessChecker
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI
import com.brivitra.patientengagement.core.component.util.getMyChartRefComponentAPI
import com.brivitra.patientengagement.core.images.IImageDataSource
import com.brivitra.patientengagement.core.images.LocalImageDataSource
import com.brivitra.patientengagement.core.model.LiveModel
import com.brivitra.patientengagement.core.mychartcentral.MyChartCentralLoginInfo
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil
import com.brivitra.patientengagement.core.utilities.AlertUtil
import com.brivitra.patientengagement.core.utilities.ToastUtil
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel per organization card. Used for showing: organization details, logos, login buttons, list of account management access.
 */
class OrganizationCardViewModel : ViewModel() {
    /**
     * Set only by setOrganization and null until then; methods that need it either return early or
     * pass null or an empty URL on.
     */
    private var organization: OrganizationLogin? = null
    /**
     * Central login info as read from the phonebook entry in setOrganization. It is kept so the
     * entry can be rewritten with PasskeyState.NONE when a passkey lookup finds none. It stays
     * null when the card is neither live on central nor central itself.
     */
    private var storedMyChartCentralLoginInfo: MyChartCentralLoginInfo? = null
    /**
     * A new instance built from the stored info's fields, so changes here are not written to
     * storedMyChartCentralLoginInfo. The central lookup and the passkey results update its
     * username and passkeyState, and credential and passkey login read them.
     */
    private var tempMyChartCentralLoginInfo = MyChartCentralLoginInfo()
    /**
     * Every write goes through update with copy, so collectors of uiState always get whole
     * snapshots.
     */
    private val _uiState = MutableStateFlow<OrganizationCardUiState>(OrganizationCardUiState())
    val uiState = _uiState.asStateFlow()
    /**
     * Receives back and switch button clicks, tagged with the organization's phonebook URL, or an
     * empty string when there is none.
     */
    private val universalLoginAuditTracker = UniversalLoginReportingServiceAPI.UniversalLoginAuditTracker()

    /**
     * One login feature button; as built in setOrganization, onSelected hands the feature's uri to
     * PreloginDeeplinkManager.
     */
    data class LoginFeatureModel(val imageSource: IImageDataSource?, val name: String, val onSelected: (Context) -> Unit)
    /**
     * One secondary login button. tone is POSITIVE for internal SAML or internal OIDC login URIs
     * and NEUTRAL otherwise, in both setOrganization and recalculateSecondaryLoginMethods.
     */
    data class LoginMethodModel(val imageSource: IImageDataSource, val name: String, val onSelected: (Context) -> Unit, val tone: ButtonTone)

    /**
     * Enum to keep track of if Epic ID or Local phonebook is currently displayed
     */
    enum class UsernameStatus {
        // UNKNOWN until the name is resolved. EPIC_ID is set when the central lookup redirects or
        // a stored central username is prefilled. LOCAL is set when the name is not email-shaped,
        // when the lookup does not redirect, or when the user picks the organization username from
        // the failure dialog.
        UNKNOWN, EPIC_ID, LOCAL
    }

    /**
     * Launches Sign Up workflow, if that is available.
     */
    fun launchSignUp(context: Context) {
        // Delegates with forCentral false, so the organization's own entry and the card's current
        // theme are used.
        launchSignUp(context, false)
    }

    /**
     * Launches Sign Up workflow, if that is available.
     */
    fun launchSignUp(context: Context, forCentral: Boolean) {
        // Each guard returns silently: without an organization, a hosting application instance or
        // an organization phonebook entry, no workflow starts, not even the central one.
        val org = organization ?: return
        val auth = IAuthenticationComponentHostingApplication.getInstance() ?: return
        val orgPhonebookEntry = org.phonebookEntry ?: return
        val theme = uiState.value.theme
        if (forCentral) {
            // The central branch uses the central phonebook entry with a theme built from it and
            // passes learnMore set to true; the organization branch passes no extra parameters.
            val phonebookEntry = getMyChartCentralPhonebookEntry(org) ?: return
            auth.launchSignUpWorkflow(
                context,
                phonebookEntry,
                LoginTheme(context, phonebookEntry),
                hashMapOf("learnMore" to "true")
            )
        } else {
            auth.launchSignUpWorkflow(
                context,
                orgPhonebookEntry,
                theme,
                null
            )
        }
    }

    /**
     * Is called when Back Button is pressed; returns from the Epic ID or Local login mode to OneField.
     */
    fun onBackPressed(context: Context) {
        // Only EpicID and Local have a way back. From any other mode the call does nothing: no
        // audit event is logged and the password is kept.
        val backLoginMode = when (uiState.value.loginMode) {
            is LoginMode.EpicID -> LoginMode.OneField
            is LoginMode.Local -> LoginMode.OneField
            else -> return
        }
        when (uiState.value.loginMode) {
            is LoginMode.EpicID -> {
                universalLoginAuditTracker.logCentralBackButtonClick(organization?.phonebookEntry?.url ?: "")
            }
            is LoginMode.Local -> {
                universalLoginAuditTracker.logLocalBackButtonClick(organization?.phonebookEntry?.url ?: "")
            }
            else -> { }
        }
        // The password is cleared before the return to OneField, so it is not shown again when a
        // name is entered next.
        _uiState.update {
                it.copy(password = "")
        }
        setLoginMode(context, backLoginMode)
        // Moves accessibility focus to the username field once the mode has changed.
        setUsernameAccessibilityFocused()
    }

    /**
     * Handles the change-mode button. It refreshes canChangeModes and isCredentialLoginSupported
     * first; when a change is allowed, it moves to the next mode per the table below and then
     * focuses the username field or the secondary login list.
     */
    fun handleChangeMode(context: Context) {
        // Other methods count as available when the organization reports some or when the primary
        // passkey button is shown; with a null organization only the passkey flag counts.
        val otherLoginMethodsAvailable =
            organization?.areOtherLoginMethodsAvailable(context) == true
                    || uiState.value.showPrimaryPasskeyButton
        val credentialLoginAvailable = organization?.phonebookEntry?.isUsernamePasswordLoginAllowed == true
        // Uses the same per-mode rules as canChangeModes, so a mode with nowhere to go stops at
        // the return below with only the two flags refreshed.
        val canChangeModesUpdate = canChangeModes(organization, context)

        _uiState.update { it.copy(canChangeModes = canChangeModesUpdate, isCredentialLoginSupported = credentialLoginAvailable) }

        if (!canChangeModesUpdate) return

        // credential login -> secondary login methods screen
        // secondary login screen + live central -> username field screen
        // secondary login screen + !live central -> credential login screen
        // username field screen -> secondary login screen
        // local screen -> Epic ID screen
        // Epic ID screen -> local screen
        val newLoginMode = when (uiState.value.loginMode) {
            is LoginMode.UsernamePassword -> LoginMode.Secondary
            is LoginMode.Secondary ->
                when {
                    // Live-on-central takes priority: Secondary goes to OneField even when
                    // username and password login is allowed.
                    uiState.value.isLiveOnMyChartCentral -> {
                        LoginMode.OneField
                    }

                    credentialLoginAvailable -> LoginMode.UsernamePassword
                    else -> { // Not eligible to change modes
                        // Falls back to the organization's default mode and skips the focus
                        // handling at the end.
                        resetLoginMode(context)
                        return
                    }
                }

            is LoginMode.OneField -> {
                // OneField goes to Secondary only when another method or the primary passkey
                // button exists; otherwise the default mode is restored.
                if (otherLoginMethodsAvailable) {
                    LoginMode.Secondary
                } else{
                    resetLoginMode(context)
                    return
                }
            }
            is LoginMode.EpicID -> {
                universalLoginAuditTracker.logUsernameInsteadButtonClick(organization?.phonebookEntry?.url ?: "")
                LoginMode.Local
            }

            is LoginMode.Local -> {
                // From Local the card goes back to EpicID only when the name was not resolved as
                // LOCAL; a LOCAL name stays in Local, and nothing is logged.
                if (uiState.value.usernameStatus != UsernameStatus.LOCAL) {
                    universalLoginAuditTracker.logUseEpicIDInsteadButtonClick(organization?.phonebookEntry?.url ?: "")
                    LoginMode.EpicID
                } else {
                    LoginMode.Local
                }
            }

            is LoginMode.HideAll -> {
                // Not eligible to change modes
                resetLoginMode(context)
                return
            }
        }
        // Stores the new mode and recomputes canChangeModes against it.
        setLoginMode(context, newLoginMode)

        // EpicID and Local get no focus change here.
        if (newLoginMode == LoginMode.UsernamePassword || newLoginMode == LoginMode.OneField) {
            setUsernameAccessibilityFocused()
        } else if (newLoginMode == LoginMode.Secondary) {
            setSecondaryLoginAccessibilityFocused()
        }
    }

    /**
     * Decides, from the current mode alone, whether the change-mode button has somewhere to go.
     * Example: in EpicID with username and password allowed, a non-central card gives true,
     * because it can switch to Local, while a central card gives false.
     */
    private fun canChangeModes(organization: OrganizationLogin?, context: Context) : Boolean {
        if(organization == null) {
            return false
        }
        val otherLoginMethodsAvailable =
            organization.areOtherLoginMethodsAvailable(context) == true
                    || uiState.value.showPrimaryPasskeyButton
        val credentialLoginAvailable = organization.phonebookEntry?.isUsernamePasswordLoginAllowed == true
        // Each branch mirrors one arrow of the table in handleChangeMode; HideAll never allows a
        // change.
        return when (uiState.value.loginMode) {
            is LoginMode.UsernamePassword -> otherLoginMethodsAvailable // turn to Secondary
            is LoginMode.Secondary -> credentialLoginAvailable || uiState.value.isLiveOnMyChartCentral // turn UsernamePassword or OneField
            is LoginMode.OneField -> otherLoginMethodsAvailable // turn back to Secondary
            is LoginMode.EpicID -> credentialLoginAvailable && !uiState.value.isMyChartCentral // turn to Local
            is LoginMode.Local -> uiState.value.usernameStatus == UsernameStatus.EPIC_ID
            is LoginMode.HideAll -> false
        }
    }

    /**
     * Shown when the central lookup answers with any status other than 10 or 200. Both texts use
     * the custom username label when one is set and otherwise the default strings, which carry
     * only the organization name. Go back only closes the dialog; the positive button marks the
     * name LOCAL and opens Local mode.
     */
    private fun onQueryFailedAtCentral(context: Context, fragmentManager: FragmentManager) {
        val dialogText =
            if(uiState.value.usernameLabel.isBlank()) {
                context.getString(
                    R.string.wp_login_epic_id_not_available_default,
                    uiState.value.orgName
                )
            } else {
                context.getString(
                    R.string.wp_login_epic_id_not_available_override,
                    uiState.value.orgName,
                    uiState.value.usernameLabel
                )
            }
        val goToLoginText =
            if(uiState.value.usernameLabel.isBlank()) {
                context.getString(
                    R.string.wp_login_use_organization_username_default,
                    uiState.value.orgName
                )
            } else {
                context.getString(
                    R.string.wp_login_use_organization_username_override,
                    uiState.value.orgName,
                    uiState.value.usernameLabel
                )
            }
        val dialogFragment = AlertUtil.createAlertDialog(context, null, null, dialogText, true)
        val goBackText = context.getString(R.string.wp_login_generic_go_back)
        dialogFragment.setNeutralButton(goBackText) { dialog, _ ->
            dialog.dismiss()
        }
        dialogFragment.setPositiveButton(goToLoginText) { dialog, _ ->
            dialog.dismiss()
            _uiState.update {
                it.copy(usernameStatus = UsernameStatus.LOCAL)
            }
            setLoginMode(context, LoginMode.Local)
        }
        dialogFragment.show(fragmentManager, null)
    }

    /**
     * Error dialog for a missing response or a service failure. A no-network error gets its own
     * title and text; any other error type, or a null error, shows the generic server error with
     * no title.
     */
    private fun onQueryFailedAtCustomer(context: Context, fragmentManager: FragmentManager, error: WebServiceFailedException?) {
        val dialogTitle = if (error?.exceptionType == WebServiceExceptionType.NoNetworkConnectionError) {
            context.getString(R.string.wp_login_no_network_title)
        } else {
            null
        }
        val dialogText = if (error?.exceptionType == WebServiceExceptionType.NoNetworkConnectionError) {
            context.getString(R.string.wp_login_no_network)
        } else {
            context.getString(R.string.wp_generic_failed_servererror)
        }
        val dialogFragment = AlertUtil.createAlertDialog(context, null, dialogTitle, dialogText, true)
        dialogFragment.setOkButton(context, null)
        dialogFragment.show(fragmentManager, null)
    }

    /**
     * Rebuilds the secondary login buttons and the biometric, passcode and credential flags from
     * the current organization. resetLoginMode calls it before it picks the default mode again,
     * for example after a passkey lookup finds none.
     */
    private fun recalculateSecondaryLoginMethods(context: Context) {
        val organization = organization ?: return
        // Hidden SAML methods are dropped, and the rest keep their order.
        val secondaryLoginMethods = organization.loginMethods.mapNotNull { loginMethod ->
            if (SamlLoginActivity.shouldHideSamlLoginMethod(loginMethod)) {
                return@mapNotNull null // hide it
            }
            // Each click handler captures this method's uri and the organization read at the top
            // of this function.
            LoginMethodModel(loginMethod.getIcon(context), loginMethod.name, { ctxt ->
                PreloginDeeplinkManager.handleDeeplink(ctxt, organization, loginMethod.uri)
            }, if (SamlLoginActivity.isUriForInternalSaml(Uri.parse(loginMethod.uri)) || SSOLoginActivity.isUriForInternalOidcLogin(loginMethod.uri)) ButtonTone.POSITIVE else ButtonTone.NEUTRAL)
        }

        _uiState.update {
            it.copy(
                hasBiometricsSetUp = organization.phonebookEntry?.isBiometricLoginAvailable(context) ?: false,
                hasPasscodeSetUp = organization.phonebookEntry?.hasPasscodeSetUp() ?: false,
                isCredentialLoginSupported = organization.phonebookEntry.isUsernamePasswordLoginAllowed,
                loginMethods = secondaryLoginMethods
            )
        }
    }

    /**
     * Should be called when the Username/Epic ID button is pressed.
     * @param activity is used for toasts, dialogs and passkey sign-in.
     * @param fragmentManager is used for AlertDialogs.
     */
    fun onContinueButtonSelected(activity: Activity?, fragmentManager: FragmentManager) {
        // Without an activity nothing happens, not even the trim.
        if(activity == null) return
            // Writes the trimmed name back through setUsername. setUsername ignores it while a
            // lookup or passkey check is running, and in EpicID or Local on a non-central
            // organization, so the checks below read whatever username is stored.
            setUsername(uiState.value.username.trim(), uiState.value.loginMode)
            when {
                // Blank name: a toast names the custom label, or the default username string when
                // no label is set.
                uiState.value.username.isBlank() -> {
                    val usernameLabel = uiState.value.usernameLabel.takeUnless {
                        it.isBlank()
                    } ?: activity.getString(R.string.wp_login_username)
                    showEmptyFieldToast(activity, usernameLabel)
                }
                // Only names that EmailRegex matches go to the central prelogin service. While the
                // request runs, usernameServiceLoading is true, and that also makes setUsername
                // ignore edits.
                EmailRegex.matches(uiState.value.username) -> {
                    _uiState.update {
                        it.copy(
                            usernameServiceLoading = true
                        )
                    }
                    // The first callback gets the response and the second gets the failure; run()
                    // starts the request.
                    MyChartCentralPreloginServiceAPI.getCentralPreloginInfo(
                        organization?.phonebookEntry?.url ?: "",
                        uiState.value.username, { response ->
                            onContinueButtonSelectedResponse(activity, fragmentManager, response)
                        }, { exception ->
                            onContinueButtonSelectedError(activity, fragmentManager, exception)
                        }).run()
                }
                else -> {
                    // Any other name skips the lookup and is treated as an organization username.
                    _uiState.update {
                        it.copy(
                            usernameStatus = UsernameStatus.LOCAL
                        )
                    }
                    setLoginMode(activity, LoginMode.Local)
                }
            }
    }

    /**
     * Routes the lookup result. A null response is treated like a customer-side failure. A status
     * other than 10 or 200 resets usernameStatus to UNKNOWN and shows the central failure dialog.
     * Otherwise shouldRedirectToCentral selects EpicID and anything else selects Local. Every path
     * clears usernameServiceLoading before it goes on.
     */
    private fun onContinueButtonSelectedResponse(activity: Activity, fragmentManager: FragmentManager, response: MyChartCentralPreloginServiceAPI.CentralPreloginQueryResponse?) {
        if(response == null) {
            _uiState.update {
                it.copy(usernameServiceLoading = false)
            }
            onQueryFailedAtCustomer(activity, fragmentManager, null)
            return
        }

        val responseStatus = response.responseStatus
        if (responseStatus != 10 && responseStatus != 200) {
            _uiState.update {
                it.copy(
                    usernameServiceLoading = false,
                    usernameStatus = UsernameStatus.UNKNOWN
                )
            }
            onQueryFailedAtCentral(activity, fragmentManager)
            return
        }

        when {
            response.shouldRedirectToCentral -> {
                _uiState.update {
                    it.copy(
                        usernameServiceLoading = false,
                        myChartCentralUsername = uiState.value.username,
                        usernameStatus = UsernameStatus.EPIC_ID
                    )
                }
                // A username other than the cached one makes the cached passkey state invalid.
                // Example: cached name A with USED, then a new lookup for name B, leaves username
                // B with state NONE, so both passkey buttons hide.
                if (tempMyChartCentralLoginInfo.username != uiState.value.username) {
                    tempMyChartCentralLoginInfo.username = uiState.value.username
                    tempMyChartCentralLoginInfo.passkeyState = MyChartCentralLoginInfo.PasskeyState.NONE
                }
                // The primary button shows only after a passkey was used before; the secondary
                // button shows for any known state other than NONE.
                _uiState.update {
                    it.copy(
                        showPrimaryPasskeyButton = tempMyChartCentralLoginInfo.passkeyState == MyChartCentralLoginInfo.PasskeyState.USED,
                        showSecondaryPasskeyButton = tempMyChartCentralLoginInfo.passkeyState != MyChartCentralLoginInfo.PasskeyState.NONE
                    )
                }
                // With no known passkey and passkeys enabled for this card (the prelogin feature
                // flag on a central card, isLiveOnMyChartCentral on others), the passkey prompt
                // opens at once with EpicID as the mode to show afterwards; otherwise EpicID is
                // shown directly.
                if ((tempMyChartCentralLoginInfo.passkeyState == MyChartCentralLoginInfo.PasskeyState.NONE)
                    && (if (uiState.value.isMyChartCentral) {
                        organization?.preloginFeatures?.isPreloginFeatureAvailable(
                            SupportedPreloginFeatures.MYCHART_EPIC_PRELOGIN_MYCHART_PASSKEY_LOGIN_ENABLED
                        ) == true
                    } else {
                        uiState.value.isLiveOnMyChartCentral
                    })
                ) {
                    onPasskeySelected(activity, LoginMode.EpicID)
                } else {
                    setLoginMode(activity, LoginMode.EpicID)
                }

            }
            else -> {
                _uiState.update {
                    it.copy(
                        usernameStatus = UsernameStatus.LOCAL,
                        usernameServiceLoading = false
                    )
                }
                setLoginMode(activity, LoginMode.Local)
            }
        }
    }

    /**
     * A service failure clears the spinner and passes the error to the customer-side dialog, which
     * checks its type.
     */
    private fun onContinueButtonSelectedError(activity: Activity, fragmentManager: FragmentManager, error: WebServiceFailedException) {
        _uiState.update {
            it.copy(usernameServiceLoading = false)
        }
        onQueryFailedAtCustomer(activity, fragmentManager, error)
    }

    /**
     * Should be called when Sign-In Button is pressed on a Username and Password login screen
     */
    fun onCredentialLoginSelected(context: Context) {
            // Same write-back as in onContinueButtonSelected: the checks below read the stored
            // username, which setUsername may have left unchanged.
            setUsername(uiState.value.username.trim(), uiState.value.loginMode)
        when {
            uiState.value.username.isBlank() -> {
                val usernameLabel = uiState.value.usernameLabel.takeUnless {
                    it.isBlank()
                } ?: context.getString(R.string.wp_login_username)
                showEmptyFieldToast(context, usernameLabel)
            }
            // The username is checked before the password, so at most one toast shows.
            uiState.value.password.isBlank() -> {
                val passwordLabel = uiState.value.passwordLabel.takeUnless {
                    it.isBlank()
                } ?: context.getString(R.string.wp_login_password)
                showEmptyFieldToast(context, passwordLabel)
            }
            else -> {

                // The save-username argument is true only when the application component exists
                // and returns false for isSaveUsernameDisabled. The central argument needs a
                // live-on-central, non-central card in EpicID with the name resolved as EPIC_ID.
                // The cached passkey state is passed along too.
                LoginHelper.performUsernamePasswordLogin(
                    organization,
                    uiState.value.username,
                    uiState.value.password,
                    getApplicationComponentAPI()?.isSaveUsernameDisabled() == false,
                    uiState.value.isLiveOnMyChartCentral && uiState.value.usernameStatus == UsernameStatus.EPIC_ID && uiState.value.loginMode is LoginMode.EpicID && !uiState.value.isMyChartCentral,
                    tempMyChartCentralLoginInfo.passkeyState
                )
            }
        }
    }

    /**
     * Called when "Edit Username" is pressed
     */
    fun onEditUsernameFieldSelected(context: Context) {
        // Logs the same back events as onBackPressed but returns to OneField from any mode, and it
        // requests no focus afterwards.
        when(uiState.value.loginMode) {
            is LoginMode.EpicID -> {
                universalLoginAuditTracker.logCentralBackButtonClick(organization?.phonebookEntry?.url ?: "")
            }
            is LoginMode.Local -> {
                universalLoginAuditTracker.logLocalBackButtonClick(organization?.phonebookEntry?.url ?: "")
            }
            else -> { }
        }
        viewModelScope.launch {
            _uiState.update {
                it.copy(password = "")
            }
            setLoginMode(context, LoginMode.OneField)
        }
    }

    /**
     * Called when the OneField username is pressed; returns to OneField and briefly requests focus on the username field.
     */
    fun onEditPasskeyIdentifierSelected(context: Context) {
        // The focus trigger is raised after the mode change and lowered 500 ms later, so it works
        // as a pulse that a later return to OneField can raise again.
        viewModelScope.launch {
            setLoginMode(context, LoginMode.OneField)
            _uiState.update {
                it.copy(triggerUsernameFocusOnAppear = true)
            }
            delay(500)// reset the focus trigger after a short delay
            _uiState.update {
                it.copy(triggerUsernameFocusOnAppear = false)
            }
        }
    }

    /**
     * Called when a user requests to Sign in with a Passkey.
     * - [loginMode] is the mode to switch to afterwards; when it is null, failures are shown as a toast.
     */
    fun onPasskeySelected(activity: Activity, loginMode: LoginMode? = null) {
            // The same rule as in onContinueButtonSelectedResponse: the passkey feature flag on a
            // central card, isLiveOnMyChartCentral elsewhere.
            val passkeyEnabled =
                if (uiState.value.isMyChartCentral) {
                    organization?.preloginFeatures?.isPreloginFeatureAvailable(
                        SupportedPreloginFeatures.MYCHART_EPIC_PRELOGIN_MYCHART_PASSKEY_LOGIN_ENABLED
                    ) == true
                } else {
                    uiState.value.isLiveOnMyChartCentral
                }
            // A central card passes no username. Other cards pass the cached central username,
            // which must be non-blank to go on.
            val myChartCentralUsername = if (uiState.value.isMyChartCentral) null else tempMyChartCentralLoginInfo.username
                if (!myChartCentralUsername.isNullOrBlank() || uiState.value.isMyChartCentral) {
                    if (passkeyEnabled && organization != null) {
                        // verifyingPasskey starts true only for a direct request, where loginMode
                        // is null; in the continue flow only the loading state shows until the
                        // callback below sets it. Both flags make setUsername ignore edits.
                        _uiState.update {
                            it.copy(
                                usernameServiceLoading = true,
                                verifyingPasskey = loginMode == null
                            )
                        }
                        viewModelScope.launch {
                            // tryPasskeyAuthentication suspends until it returns a result. The
                            // lambda, when LoginHelper calls it, swaps loading for
                            // verifyingPasskey and announces the verifying message for
                            // accessibility.
                            when (val credentialResult = LoginHelper.tryPasskeyAuthentication(
                                organization,
                                activity,
                                {
                                    _uiState.update {
                                        it.copy(
                                            usernameServiceLoading = false,
                                            verifyingPasskey = true
                                        )
                                    }
                                    val message = activity.getString(
                                        R.string.wp_login_verifying_passkey
                                    )

                                    AccessibilityUtil.announceForAccessibility(
                                        activity,
                                        message
                                    )
                                },
                                myChartCentralUsername,
                                uiState.value.isLiveOnMyChartCentral && !uiState.value.isMyChartCentral
                            )) {
                                is CredentialResult.Success -> {
                                    // Success hands the credential to performPasskeyLogin and
                                    // keeps the secondary passkey button visible.
                                    LoginHelper.performPasskeyLogin(
                                        organization,
                                        credentialResult,
                                        myChartCentralUsername,
                                        uiState.value.isLiveOnMyChartCentral && !uiState.value.isMyChartCentral
                                    )
                                    _uiState.update {
                                        it.copy(showSecondaryPasskeyButton = true)
                                    }
                                }
                                CredentialResult.NoPasskeysError -> {
                                    // Clear stored login info and show any other login methods available.
                                    tempMyChartCentralLoginInfo.passkeyState = MyChartCentralLoginInfo.PasskeyState.NONE
                                    // The stored entry is rewritten under the central dxo id with
                                    // the same username and NONE; without a stored entry only the
                                    // in-memory state changes.
                                    val myChartCentralLoginInfo = storedMyChartCentralLoginInfo
                                    if (myChartCentralLoginInfo != null) {
                                        organization?.phonebookEntry?.saveCentralLoginInfo(
                                            getMyChartCentralDxoId(
                                                organization
                                            ),
                                            MyChartCentralLoginInfo(
                                                myChartCentralLoginInfo.username,
                                                MyChartCentralLoginInfo.PasskeyState.NONE
                                            )
                                        )
                                    }
                                    _uiState.update {
                                        it.copy(showPrimaryPasskeyButton = false, showSecondaryPasskeyButton = false)
                                    }
                                    // In Secondary the buttons are rebuilt and the default mode is
                                    // chosen again, because both passkey buttons were just hidden.
                                    if (uiState.value.loginMode == LoginMode.Secondary) {
                                        resetLoginMode(activity)
                                    }
                                }
                                CredentialResult.PromptError -> {
                                    // A prompt error still shows that a passkey exists: USED stays
                                    // USED, and any other state becomes EXISTS.
                                    tempMyChartCentralLoginInfo.passkeyState = if (tempMyChartCentralLoginInfo.passkeyState == MyChartCentralLoginInfo.PasskeyState.USED) MyChartCentralLoginInfo.PasskeyState.USED else MyChartCentralLoginInfo.PasskeyState.EXISTS
                                    // Passkeys exist
                                    _uiState.update {
                                        it.copy(showSecondaryPasskeyButton = true)
                                    }
                                }
                                // Network and other errors show a toast only for a direct request;
                                // in the continue flow the user simply lands in loginMode.
                                CredentialResult.NetworkError -> {
                                    if (loginMode == null) {
                                        Toast.makeText(
                                            activity,
                                            activity.getString(R.string.wp_login_passkey_error),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                                else -> {
                                    if (loginMode == null) {
                                        Toast.makeText(
                                            activity,
                                            activity.getString(R.string.wp_login_passkey_error),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            }

                            // Whatever the result, both flags are cleared before the card switches
                            // to loginMode, when one was given.
                            _uiState.update {
                                it.copy(usernameServiceLoading = false, verifyingPasskey = false)
                            }
                            if (loginMode != null) {
                                setLoginMode(activity, loginMode)
                            }
                        }
                    } else {
                        // Passkeys disabled or no organization: switch to loginMode when one was
                        // given, otherwise show the error toast.
                        if (loginMode != null) { // without a fallback login mode, report the failure
                            setLoginMode(activity, loginMode)
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.wp_login_passkey_error), Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    // No cached central username on a non-central card: the same fallback.
                    if (loginMode != null) { // without a fallback login mode, report the failure
                        setLoginMode(activity, loginMode)
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.wp_login_passkey_error), Toast.LENGTH_SHORT).show()
                    }
                }
    }

    /**
     * Launches MyChart Central's Forgot Password Workflow if it can be launched
     */
    fun onForgotEpicIDPassword(context: Context) {
        // Uses the central phonebook entry and a theme built from it, not the organization's
        // theme. It returns silently when the organization or the central entry is missing; a null
        // authHostingApi also skips the launch.
        val org = organization ?: return
        val phonebookEntry = getMyChartCentralPhonebookEntry(org) ?: return
        val theme = LoginTheme(context, phonebookEntry)
        authHostingApi?.launchForgotPasswordWorkflow(
            context,
            phonebookEntry,
            theme
        )
    }

    /**
     * Launches the Forgot Password Workflow if it can be launched.
     */
    fun onForgotPasswordSelected(context: Context) {
        // Uses the organization's own entry and login theme; nothing happens without an
        // organization or a hosting API.
        val org = organization ?: return
        authHostingApi?.launchForgotPasswordWorkflow(
            context,
            org.phonebookEntry,
            org.getLoginTheme(context)
        )
    }

    /**
     * Launches the Forgot Username Workflow if it can be launched.
     */
    fun onForgotUsernameSelected(context: Context) {
        val org = organization ?: return
        authHostingApi?.launchForgotUsernameWorkflow(
            context,
            org.phonebookEntry,
            org.getLoginTheme(context)
        )
    }

    /**
     * Opens the central FAQ page in the internal web view. The URL is the organization's own
     * faqUrl when it is the central organization, and the central entry's faqUrl otherwise. The
     * central entry is looked up again below, so a missing entry ends the call in both cases.
     * Non-central cards, as uiState reports them, open the page under a new OrganizationLogin for
     * that entry.
     */
    fun onMyChartCentralSupportSelected(context: Context) {
        val org = organization ?: return
        val myChartCentralUrl = if (org.isMyChartCentral) {
            org.phonebookEntry.faqUrl
        } else {
            getMyChartCentralPhonebookEntry(org)?.faqUrl ?: return
        }
        val myChartCentralPhonebookEntry = getMyChartCentralPhonebookEntry(org) ?: return
        val organization = if (!uiState.value.isMyChartCentral) OrganizationLogin(myChartCentralPhonebookEntry, false) else org
        PreloginDeeplinkManager.handleDeeplink(
            context,
            organization,
            "epichttp://internalwebview?url=$myChartCentralUrl"
        )
    }

    /**
     * Shows the 'Need Help?' Dialog Fragment
     */
    fun onNeedHelpSelected(fragmentManager: FragmentManager?) {
        // Needs the organization and a fragment manager; when getInstance returns null for the org
        // id, nothing is shown.
        val organization = organization ?: return
        if(fragmentManager == null) return
        val dialogFragment = SupportOptionsFragment.getInstance(organization.orgId, null) ?: return
        dialogFragment.show(fragmentManager, null)
    }

    /**
     * Shows the Enter Passcode dialog fragment
     */
    fun onPasscodeSelected(context: Context, fragmentManager: FragmentManager?) {
        val organization = organization ?: return
        if(fragmentManager == null) return
        // The dialog is tinted with the card theme's TINT_COLOR.
        val dialog = EnterPasscodeDialogFragment.getInstance(
            uiState.value.theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR),
            organization.orgId
        )
        dialog.show(fragmentManager, null)
    }

    /**
     * Launches the Dialog for the user to delete and confirm this organization card be deleted
     */
    fun onRemoveOrgSelected(context: Context, fragmentManager: FragmentManager?, orgName: String) {
        // Needs the organization, the ref component API and a fragment manager. The destructive
        // button removes the org id (an empty string when it is null) from the favorites and sends
        // the ACTION_CHANGE_FAVORITE_ORGS local broadcast; cancel passes no listener.
        val org = organization ?: return
        val myChartRef = getMyChartRefComponentAPI() ?: return
        if(fragmentManager == null) return
        val dialog = AlertUtil.createAlertDialog(
            context,
            LoginTheme(),
            context.getString(R.string.wp_login_remove_org_button),
            context.getString(
                R.string.wp_login_remove_org_confirmation_message,
                orgName
            ), true
        )
        dialog.setNegativeButton(context.getString(R.string.wp_generic_cancel), null)
        dialog.setDestructiveButton(context.getString(R.string.wp_login_remove_org_button_confirm)) { _, _ ->
            myChartRef.removeFavoriteOrganization(
                context,
                org.orgId ?: ""
            )
            BroadcastManager.sendLocalBroadcast(
                context,
                LoginFragment.ACTION_CHANGE_FAVORITE_ORGS
            )
        }
        dialog.show(fragmentManager, null)
    }

    /**
     * Recalculates the secondary login methods and resets the login mode to the organization's default.
     * @param context The context of the view
     */
    fun resetLoginMode(context: Context) {
        // Rebuilds the buttons and flags from the organization first, then lets getLoginMode pick
        // the default mode, which setLoginMode stores together with a fresh canChangeModes.
        recalculateSecondaryLoginMethods(context)
        setLoginMode(context, getLoginMode(organization, context))
    }

    /**
     * Tells the nested scroll view to scroll to the top
     */
    fun scrollToTop() {
        // animateScrollTo suspends, so it runs in a coroutine on the Android UI dispatcher; offset
        // 0 is the top.
        viewModelScope.launch(AndroidUiDispatcher.Main) {
            uiState.value.scrollState.animateScrollTo(0)
        }
    }

    /**
     * Sets [OrganizationCardUiState.editMode].
     *
     * @param editMode which mode to set [OrganizationCardUiState.editMode] as.
     */
    fun setEditMode(editMode: Boolean) {
        _uiState.update {
            it.copy(editMode = editMode)
        }
    }

    /**
     * Sets [OrganizationCardUiState.isSelectedOrganizationCard] to true or false.
     */
    fun setIsSelectedOrganizationCard(isSelected: Boolean) {
        // Applied from a viewModelScope coroutine rather than written inline.
        viewModelScope.launch {
            _uiState.update { it.copy(isSelectedOrganizationCard = isSelected) }
        }
    }

    /**
     * The only place loginMode changes. The mode is written first because canChangeModes reads it
     * from uiState. Two separate updates mean a collector can briefly see the new mode with the
     * old canChangeModes.
     */
    fun setLoginMode(context: Context, loginMode: LoginMode) {
        _uiState.update {
            it.copy(loginMode = loginMode)
        }
        val canChangeModesUpdate = canChangeModes(organization, context)
        _uiState.update {
            it.copy(canChangeModes = canChangeModesUpdate)
        }
    }

    /**
     * Sets the organization associated with this view model.
     * @param organization is the organization associated with this ViewModel
     */
    fun setOrganization(context: Context, organization: OrganizationLogin) {
        // Stored before the hosting API check, so when authHostingApi is null the organization is
        // set but no state is built and the mode is not changed.
        this.organization = organization
        val auth = authHostingApi ?: return
        val bannerInfo = organization.getInfoBannerText(context)
        // A banner model is built only for non-blank text; tapping it opens the more-info link
        // only when hasMoreInfo is true.
        val infoBannerModel = if(!bannerInfo.isNullOrBlank()) {
            BannerInfoModel(bannerInfo, organization.hasMoreInfo(), organization.isBannerWarning(), {
                if (organization.hasMoreInfo()) {
                    PreloginDeeplinkManager.handleDeeplink(it, organization, organization.moreInfoEpicHttp)
                }
            })
        } else {
            null
        }

        // Null uri and name on each method are replaced in place with empty strings, then hidden
        // SAML methods are dropped; the tone rule matches recalculateSecondaryLoginMethods.
        val secondaryLoginMethods = organization.loginMethods.mapNotNull { loginMethod ->
            loginMethod.uri = loginMethod.uri ?: ""
            loginMethod.name = loginMethod.name ?: ""

            if (SamlLoginActivity.shouldHideSamlLoginMethod(loginMethod)) {
                return@mapNotNull null // Hide the button
            }
            LoginMethodModel(loginMethod.getIcon(context), loginMethod.name ?: "", { ctxt ->
                PreloginDeeplinkManager.handleDeeplink(ctxt, organization, loginMethod.uri)
            }, if (SamlLoginActivity.isUriForInternalSaml(Uri.parse(loginMethod.uri)) || SSOLoginActivity.isUriForInternalOidcLogin(loginMethod.uri)) ButtonTone.POSITIVE else ButtonTone.NEUTRAL)
        }

        val loginFeatureModels = organization.loginFeatures.map { loginFeature ->
            val loginFeatureWithInfo = LoginHelper.populateMissingInfo(context, loginFeature)
            // Icon fallback order: the icon from the filled-in feature, then the feature's own
            // icon, then the question-mark drawable. The name and uri come from the original
            // feature, not the filled-in one.
            val imageSource = loginFeatureWithInfo.getIcon(context) ?: loginFeature.icon ?: LocalImageDataSource(
                context,
                R.drawable.wp_circle_with_question_mark)
            LoginFeatureModel(imageSource, loginFeature.name ?: "", {ctxt ->
                PreloginDeeplinkManager.handleDeeplink(ctxt, organization, loginFeature.uri ?: "")
            })
        }
            val credentialLoginAvailable = organization.phonebookEntry?.isUsernamePasswordLoginAllowed == true
        val isLiveOnMyChartCentral = organization.isLiveOnMyChartCentral
        val isMyChartCentral = organization.isMyChartCentral
        // The saved organization username is the first choice for the field.
        var updatedUsername = organization.phonebookEntry.savedUsername ?: ""
        var usernameStatus = UsernameStatus.UNKNOWN
        var myChartCentralUsername = ""
        var passkeyState = MyChartCentralLoginInfo.PasskeyState.NONE

        // When isSaveUsernameDisabled() returns true, the saved username and the stored central
        // login info are wiped before anything is read from them.
        if(getApplicationComponentAPI()?.isSaveUsernameDisabled() == true) {
            updatedUsername = ""
            organization.phonebookEntry.clearSavedUsername() // delete saved username
            organization.phonebookEntry.saveCentralLoginInfo(getMyChartCentralDxoId(organization), MyChartCentralLoginInfo()) // reset myChartCentralLoginInfo
        }

        // Only cards linked to central read the stored central info. Example: no saved username,
        // stored central name X with USED, on a live-on-central non-central card, gives field X,
        // status EPIC_ID, and both passkey buttons shown.
        if(isLiveOnMyChartCentral || isMyChartCentral) { // Central username / passkey autofill
            val myChartCentralLoginInfo = organization.phonebookEntry.getCentralLoginInfo(getMyChartCentralDxoId(organization))
            storedMyChartCentralLoginInfo = myChartCentralLoginInfo
            tempMyChartCentralLoginInfo = if (myChartCentralLoginInfo != null) {
                MyChartCentralLoginInfo(myChartCentralLoginInfo.username, myChartCentralLoginInfo.passkeyState, myChartCentralLoginInfo.phonebookEntry, myChartCentralLoginInfo.orgSupportsMyChartCentral)
            } else {
                MyChartCentralLoginInfo()
            }
            myChartCentralUsername = storedMyChartCentralLoginInfo?.username ?: ""
            passkeyState = myChartCentralLoginInfo?.passkeyState ?: MyChartCentralLoginInfo.PasskeyState.NONE
            // A saved organization username keeps priority; usernameStatus then stays UNKNOWN even
            // when a central username is stored.
            if (updatedUsername.isBlank() && !myChartCentralLoginInfo?.username.isNullOrBlank()) {
                usernameStatus = UsernameStatus.EPIC_ID
                updatedUsername = myChartCentralUsername
            }
        }
        // Builds the whole card in one update. On a central card the passkey feature flag alone is
        // enough to show the secondary passkey button; other cards need USED or EXISTS, a stored
        // central username and isLiveOnMyChartCentral. onBiometricLoginSelected captures this
        // context and this organization.
        _uiState.update {
            val phonebookEntry = organization.phonebookEntry
            it.copy(
                canLaunchForgotUsernameWorkflow = auth.canLaunchForgotUsernameWorkflow(context, organization.phonebookEntry),
                canLaunchForgotPasswordWorkflow = auth.canLaunchForgotPasswordWorkflow(context, organization.phonebookEntry),
                canLaunchSignUp = auth.canLaunchSignUpWorkflow(organization.phonebookEntry),
                bannerInfo = infoBannerModel,
                covidLiveModel = organization.preloginCovidLiveModel,
                passwordLabel = if (organization.hasCustomPasswordLabel()) organization.getPasswordText(context) else "",
                theme = organization.getLoginTheme(context),
                usernameLabel = if (organization.hasCustomUsernameLabel()) organization.getUsernameText(context) else "",
                hasBiometricsSetUp = organization.phonebookEntry?.isBiometricLoginAvailable(context) ?: false,
                hasPasscodeSetUp = organization.phonebookEntry?.hasPasscodeSetUp() ?: false,
                onBiometricLoginSelected = { BiometricUtils.performBiometricLogin(context, organization) },
                hasSupportOptions = organization.hasSupportOptions(),
                loginMethods = secondaryLoginMethods,
                loginFeatures = loginFeatureModels,
                isCredentialLoginSupported = credentialLoginAvailable,
                myChartBrandName = organization.phonebookEntry?.myChartBrandName ?: "",
                myChartCentralUsername = storedMyChartCentralLoginInfo?.username ?: "",
                orgName = organization.phonebookEntry?.organizationName ?: "",
                phonebookEntry = phonebookEntry,
                usernameStatus = usernameStatus,
                username = updatedUsername,
                orgLogoImageSource = organization.getOrgLogo(context),
                isLiveOnMyChartCentral = isLiveOnMyChartCentral,
                isMyChartCentral = isMyChartCentral,
                showCovidWidget = RestrictedAccessChecker.hasRestrictedAccessToken(
                    IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus,
                    organization.orgId
                ),
                showPrimaryPasskeyButton = (passkeyState == MyChartCentralLoginInfo.PasskeyState.USED) && myChartCentralUsername.isNotBlank() && isLiveOnMyChartCentral && !isMyChartCentral,
                showSecondaryPasskeyButton = ((passkeyState == MyChartCentralLoginInfo.PasskeyState.USED) || (passkeyState == MyChartCentralLoginInfo.PasskeyState.EXISTS)) && myChartCentralUsername.isNotBlank() && isLiveOnMyChartCentral || (isMyChartCentral && organization.preloginFeatures?.isPreloginFeatureAvailable(SupportedPreloginFeatures.MYCHART_EPIC_PRELOGIN_MYCHART_PASSKEY_LOGIN_ENABLED) == true),
            )
        }
        // The starting mode comes from getLoginMode; setLoginMode also sets canChangeModes for it.
        setLoginMode(context, getLoginMode(organization, context))
    }

    /**
     * Sets the value of [OrganizationCardUiState]'s current password to this value
     * @param password is the new value for password
     */
    fun setPassword(password: String) {
        _uiState.update {
            it.copy(password = password)
        }
    }

    /**
     * Sets the value of [OrganizationCardUiState]'s current username to this value
     * Only works on the current login mode and while no username lookup or passkey check is running.
     * @param username is the new value for username
     */
    fun setUsername(username: String, currentLoginMode: LoginMode) {
        // A call tagged with a mode other than the current one is ignored.
        if(currentLoginMode != uiState.value.loginMode) return
        if(uiState.value.usernameServiceLoading || uiState.value.verifyingPasskey) return
        // On a non-central organization the name cannot be edited in EpicID or Local. A null
        // organization passes this check.
        if ((uiState.value.loginMode is LoginMode.EpicID || uiState.value.loginMode is LoginMode.Local)
            && organization?.isMyChartCentral == false) return
        _uiState.update {
            it.copy(username = username)
        }
    }

    /**
     * triggerLoginAccessibilityFocus is flipped rather than set, so each call gives a value that
     * differs from the last. StateFlow drops equal values, so a plain true would not reach the UI
     * a second time.
     */
    private fun setSecondaryLoginAccessibilityFocused() {
        viewModelScope.launch(AndroidUiDispatcher.Main) {
            _uiState.update {
                it.copy(
                    usernameAccessibilityFocused = false,
                    triggerLoginAccessibilityFocus = !it.triggerLoginAccessibilityFocus
                )
            }
        }
    }

    /**
     * Same toggle as above, with usernameAccessibilityFocused set to true to point the focus at
     * the username field.
     */
    private fun setUsernameAccessibilityFocused() {
        viewModelScope.launch(AndroidUiDispatcher.Main) {
            _uiState.update {
                it.copy(
                    usernameAccessibilityFocused = true,
                    triggerLoginAccessibilityFocus = !it.triggerLoginAccessibilityFocus
                )
            }
        }
    }

    /**
     * Fills the empty-field message with the given label.
     */
    private fun showEmptyFieldToast(context: Context, label: String) {
        ToastUtil.makeText(context, context.getString(R.string.wp_login_empty_field, label), Toast.LENGTH_SHORT).show()
    }

    /**
     * The defaults give an empty, non-warning banner whose tap does nothing.
     */
    data class BannerInfoModel(val bannerText: String = "", val hasMoreInfo: Boolean = false, val isBannerWarning: Boolean = false, val onSelected: (Context) -> Unit = { })

    /**
     * State for Organization Card, created in order to comprise relevant UI data for each card
     */
    data class OrganizationCardUiState(
        val bannerInfo: BannerInfoModel? = null,
        val canChangeModes: Boolean = false,
        val canLaunchForgotUsernameWorkflow: Boolean = false,
        val canLaunchForgotPasswordWorkflow: Boolean = false,
        val canLaunchSignUp: Boolean = false,
        val covidLiveModel: LiveModel? = null,
        val editMode: Boolean = false,
        val hasBiometricsSetUp: Boolean = false,
        val hasPasscodeSetUp: Boolean = false,
        val hasSupportOptions: Boolean = false,
        val isCredentialLoginSupported: Boolean = false,
        val isLiveOnMyChartCentral: Boolean = false,
        val isMyChartCentral: Boolean = false,
        val isSelectedOrganizationCard: Boolean = false,
        val loginFeatures: List<LoginFeatureModel> = listOf(),
        val loginMethods: List<LoginMethodModel> = listOf(),
        val loginMode: LoginMode = LoginMode.HideAll,
        val myChartBrandName: String = "",
        val myChartCentralUsername: String = "",
        val onBiometricLoginSelected: () -> Unit = { },
        val orgLogoImageSource: IImageDataSource? = null,
        val orgName: String = "",
        val password: String = "",
        val passwordLabel: String = "",
        val phonebookEntry: IPEPhonebookEntry? = null,
        val scrollState: ScrollState = ScrollState(0),
        val showCovidWidget: Boolean = false,
        val usernameServiceLoading: Boolean = false,
        val showPrimaryPasskeyButton: Boolean = false,
        val showSecondaryPasskeyButton: Boolean = false,
        val theme: IPETheme = LoginTheme(),
        val username: String = "",
        val usernameLabel: String = "",
        val usernameStatus: UsernameStatus = UsernameStatus.UNKNOWN,
        val usernameAccessibilityFocused: Boolean = false,
        val triggerLoginAccessibilityFocus : Boolean = false,
        val triggerUsernameFocusOnAppear : Boolean = false,
        val verifyingPasskey: Boolean = false
    )
}
