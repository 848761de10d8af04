/*
 * Shows one organization's sign-in card as Compose content inside a fragment. onCreateView builds
 * a ComposeView that collects the view model's uiState, picks a form by loginMode, and lists the
 * extra login buttons below it. Each field and button only forwards to OrganizationCardViewModel,
 * handing it the fragment's context, activity or child fragment manager at that moment. The
 * organization reaches the view model from the property setter when the fragment is attached, or
 * else from onCreateView. A back callback registered with each view lets the view model handle
 * back in some modes.
 */
package com.brivitra.patientengagement.authentication.login.fragments

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.models.LoginMode
import com.brivitra.patientengagement.authentication.login.models.OrganizationCardViewModel
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper
import com.brivitra.patientengagement.authentication.login.views.EpicIDContainer
import com.brivitra.patientengagement.authentication.login.views.ForgotLoginInformationScreen
import com.brivitra.patientengagement.core.compose.MyChartSecureTextField
import com.brivitra.patientengagement.core.compose.MyChartTextField
import com.brivitra.patientengagement.core.compose.button.ComposableCoreButton
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.CoreButton

/** One organization's card on the login pager: its sign-in form (EpicIDContainer) driven by an OrganizationCardViewModel. */
class OrganizationCardFragment : Fragment() {
    /**
     * Scoped to this fragment, so each card has its own view model, which survives configuration
     * changes. It is created on first access, and that needs the fragment to be attached.
     */
    private val viewModel: OrganizationCardViewModel by viewModels()

    /** The card's organization, set by the login screen before the card is shown. */
    var organization: OrganizationLogin? = null
        set(value) {
            field = value
            // The context check keeps the setter from touching viewModels() before attach, where
            // it would throw; in that case onCreateView pushes the same organization later.
            // Setting null never clears the view model's organization.
            if (value != null && context != null) viewModel.setOrganization(requireContext(), value)
        }

    /**
     * Starts disabled. The SideEffect in onCreateView enables it after each composition only while
     * loginMode is EpicID or Local. While it is disabled, the dispatcher passes back on to the
     * next callback or the activity.
     */
    private val backToUsername = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = viewModel.onBackPressed(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Runs on every view creation, so an organization set before attach, or a view rebuilt
        // from the back stack, still reaches the view model; the setter may already have sent it
        // once.
        organization?.let { viewModel.setOrganization(requireContext(), it) }
        // Bound to viewLifecycleOwner, so the dispatcher drops the callback when this view is
        // destroyed, and the same object is added again with the next view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backToUsername)
        return ComposeView(requireContext()).apply {
            setContent {
                // collectAsState with no initial value reads the StateFlow's current value, so the
                // first frame shows the latest state, and each new value recomposes the card.
                val state by viewModel.uiState.collectAsState()
                // Back leaves the Epic ID or local password step for the username field.
                SideEffect { backToUsername.isEnabled = state.loginMode == LoginMode.EpicID || state.loginMode == LoginMode.Local }
                Column {
                    // UsernamePassword gets the plain form below. Secondary and HideAll get no
                    // form, only the buttons of OtherLoginOptions. EpicID, Local and any other
                    // mode get EpicIDContainer, whose shimmer shows only in EpicID while the
                    // username service loads.
                    when (state.loginMode) {
                        LoginMode.UsernamePassword -> UsernamePasswordForm(state)
                        LoginMode.Secondary, LoginMode.HideAll -> Unit
                        else -> EpicIDContainer(
                            usernameLabel = state.usernameLabel, username = state.username, setUsername = viewModel::setUsername,
                            passwordLabel = state.passwordLabel, password = state.password, setPassword = viewModel::setPassword,
                            passkeyEnabled = state.showSecondaryPasskeyButton, loginMode = state.loginMode,
                            onContinueSelected = { viewModel.onContinueButtonSelected(activity, childFragmentManager) },
                            onEditSelected = { viewModel.onEditUsernameFieldSelected(it) },
                            onLoginSelected = { viewModel.onCredentialLoginSelected(requireContext()) },
                            onPasskeySelected = { viewModel.onPasskeySelected(requireActivity()) },
                            organizationName = state.orgName, usernameAccessibilityFocused = state.usernameAccessibilityFocused,
                            isLoading = state.usernameServiceLoading, requestUsernameFocus = state.triggerLoginAccessibilityFocus,
                            triggerUsernameFocusOnAppear = state.triggerUsernameFocusOnAppear,
                            canLaunchForgotUsernameWorkflow = state.canLaunchForgotUsernameWorkflow,
                            canLaunchForgotPasswordWorkflow = state.canLaunchForgotPasswordWorkflow,
                            hasExtraSupportOptions = state.hasSupportOptions, isMyChartCentral = state.isMyChartCentral,
                            showShimmer = state.loginMode == LoginMode.EpicID && state.usernameServiceLoading,
                            onForgotEpicIDPasswordSelected = viewModel::onForgotEpicIDPassword,
                            onForgotUsernameSelected = viewModel::onForgotUsernameSelected,
                            onForgotPasswordSelected = viewModel::onForgotPasswordSelected,
                            onExtraSupportSelected = { viewModel.onNeedHelpSelected(childFragmentManager) },
                            onMyChartCentralSupportSelected = { viewModel.onMyChartCentralSupportSelected(requireContext()) },
                            isVerifyingPasskey = state.verifyingPasskey, scrollState = state.scrollState, theme = state.theme,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    // Outside the when, so it is composed in every mode, HideAll included, and the
                    // remove-organization button always appears.
                    OtherLoginOptions(state)
                }
            }
        }
    }

    /** The username and password form of [LoginMode.UsernamePassword], with the card's forgot links. */
    @Composable
    private fun UsernamePasswordForm(state: OrganizationCardViewModel.OrganizationCardUiState) {
        // Uses remember, not rememberSaveable, so the forgot-information screen closes on a
        // configuration change and whenever this form leaves composition on a mode change.
        var showForgotLoginInformation by remember { mutableStateOf(false) }
        Column(Modifier.padding(16.dp)) {
            // ifBlank falls back to the built-in label when the server's label is empty or only
            // spaces.
            Text(state.usernameLabel.ifBlank { stringResource(R.string.wp_login_username) })
            // The mode is passed explicitly, since this field exists only in UsernamePassword
            // mode.
            MyChartTextField(onValueChange = { viewModel.setUsername(it, LoginMode.UsernamePassword) }, value = state.username,
                inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, autofillHints = listOf("username"), modifier = Modifier.fillMaxWidth())
            Text(state.passwordLabel.ifBlank { stringResource(R.string.wp_login_password) })
            MyChartSecureTextField(onValueChange = viewModel::setPassword, value = state.password, autofillHints = listOf("password"),
                onDone = { viewModel.onCredentialLoginSelected(requireContext()) }, modifier = Modifier.fillMaxWidth())
            // Enabled once both fields are non-empty. Whitespace counts, so a username of a single
            // space still enables it.
            ComposableCoreButton(onClick = { viewModel.onCredentialLoginSelected(requireContext()) }, text = stringResource(R.string.wp_login_login_button),
                enabled = state.username.isNotEmpty() && state.password.isNotEmpty(), theme = state.theme, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
            if (state.canLaunchForgotUsernameWorkflow || state.canLaunchForgotPasswordWorkflow) {
                ComposableCoreButton(onClick = { showForgotLoginInformation = true }, text = stringResource(R.string.wp_login_forgot_login_info),
                    buttonType = CoreButton.ButtonType.LINK, theme = state.theme)
            }
        }
        // Composed after the Column, not inside it. The arguments are positional, so their order
        // must match ForgotLoginInformationScreen's parameters. The trailing lambda clears the
        // flag, which removes the screen.
        if (showForgotLoginInformation) {
            ForgotLoginInformationScreen(state.usernameLabel, state.passwordLabel, state.canLaunchForgotUsernameWorkflow, state.canLaunchForgotPasswordWorkflow,
                state.hasSupportOptions, state.isLiveOnMyChartCentral, state.isMyChartCentral, viewModel::onForgotEpicIDPassword,
                viewModel::onForgotUsernameSelected, viewModel::onForgotPasswordSelected, { viewModel.onNeedHelpSelected(childFragmentManager) },
                { viewModel.onMyChartCentralSupportSelected(requireContext()) }, state.theme) { showForgotLoginInformation = false }
        }
    }

    /** What the form leaves out: the banner, the organization's login methods, passkey, biometric and passcode login once set up, the change of login mode, sign-up and the card's removal. */
    @Composable
    private fun OtherLoginOptions(state: OrganizationCardViewModel.OrganizationCardUiState) {
        // Clickable only when hasMoreInfo. clickable comes before padding, so the padded area
        // takes taps too.
        state.bannerInfo?.let { banner ->
            Text(banner.bannerText, Modifier.clickable(banner.hasMoreInfo) { banner.onSelected(requireContext()) }.padding(8.dp))
        }
        // Order: the organization's login methods as listed, then biometrics, passcode, passkey,
        // other ways and sign-up, each dropped by takeIf when its flag is false, with
        // remove-organization always last. Example: one method and only hasPasscodeSetUp true
        // gives [method, passcode, remove].
        val options = state.loginMethods.map { method -> method.name to { method.onSelected(requireContext()) } } + listOfNotNull(
            (getString(R.string.wp_onboarding_use_biometrics) to state.onBiometricLoginSelected).takeIf { state.hasBiometricsSetUp },
            (getString(R.string.wp_login_passcode_title) to { viewModel.onPasscodeSelected(requireContext(), childFragmentManager) }).takeIf { state.hasPasscodeSetUp },
            (getString(R.string.wp_login_log_in_with_passkey) to { viewModel.onPasskeySelected(requireActivity()) }).takeIf { state.showPrimaryPasskeyButton },
            (getString(R.string.wp_login_other_ways) to { viewModel.handleChangeMode(requireContext()) }).takeIf { state.canChangeModes },
            (getString(R.string.wp_account_management_sign_up) to { viewModel.launchSignUp(requireContext()) }).takeIf { state.canLaunchSignUp },
            getString(R.string.wp_login_remove_org_button) to { viewModel.onRemoveOrgSelected(requireContext(), childFragmentManager, state.orgName) }
        )
        options.forEach { (text, onClick) ->
            ComposableCoreButton(onClick = onClick, text = text, theme = state.theme, priority = ButtonPriority.SECONDARY, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
        }
    }

    /** Signs in to the card's organization with the username and login token the sign-up page sent back. */
    fun performPostSignupLogin(intent: Intent) {
        // Without a login token the intent is ignored and no login starts; a missing username is
        // passed on as null.
        val token = intent.getStringExtra(EXTRA_LOGIN_TOKEN) ?: return
        LoginHelper.performTokenLogin(organization, intent.getStringExtra(EXTRA_USERNAME), token, false)
    }

    /**
     * Intent extra keys prefixed with the class name. Whoever builds the sign-up result must use
     * these constants for performPostSignupLogin to find the values.
     */
    companion object {
        const val EXTRA_USERNAME = "OrganizationCardFragment.username"
        const val EXTRA_LOGIN_TOKEN = "OrganizationCardFragment.loginToken"
    }
}
