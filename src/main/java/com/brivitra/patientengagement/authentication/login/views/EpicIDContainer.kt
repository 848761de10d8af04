/*
 * Renders a login form whose layout follows loginMode. OneField shows one editable username field.
 * EpicID and Local show the username as a tappable read-only row plus a password field, except
 * that isMyChartCentral keeps the editable field. EpicIDContainer owns the transient UI state and
 * passes focus requesters and callbacks to UsernameField and PasswordField. Those fields report
 * their window positions back, so scrollToUsername and scrollToPassword can move the enclosing
 * ScrollState above the height tracked by rememberKeyboardTop. Flags raised by continue and edit
 * actions are consumed by LaunchedEffects keyed on those flags or on loginMode, so focus moves
 * after the caller changes the mode. The last three functions render the container once per mode
 * with fixed sample data.
 */
package com.brivitra.patientengagement.authentication.login.views

import android.content.Context
import android.graphics.Rect
import android.text.InputType
import android.view.ViewTreeObserver
import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.models.LoginMode
import com.brivitra.patientengagement.core.compose.MyChartSecureTextField
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.MyChartTextField
import com.brivitra.patientengagement.core.compose.MyChartTextSegment
import com.brivitra.patientengagement.core.compose.MyChartTextSegmentAttribute
import com.brivitra.patientengagement.core.compose.button.ComposableCoreButton
import com.brivitra.patientengagement.core.compose.modifiers.shimmeringBorder
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.ui.buttons.CoreButton
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds

/**
 * Login container that supports multiple login modes (Local, EpicID, OneField) and
 * displays the appropriate login form based on the current login mode.
 *
 * @param usernameLabel Label to display for the username field. If blank, the localized username label is used.
 * @param username The current username value.
 * @param setUsername Function to update the username value.
 * @param passwordLabel Label to display for the password field. If blank, the localized password label is used.
 * @param password The current password value.
 * @param setPassword Function to update the password value.
 * @param passkeyEnabled Boolean indicating if passkey login is enabled.
 * @param loginMode The current login mode (Local, EpicID, or OneField) to determine the UI and behavior.
 * @param onContinueSelected Action invoked when the "Continue" button is selected.
 * @param onEditSelected Action invoked when the username row is selected to edit the username.
 * @param onLoginSelected Action invoked when the "Login" button is selected.
 * @param onPasskeySelected Action invoked when the "Passkey" button is selected.
 * @param organizationName The name of the organization, used in the password field's accessibility description.
 * @param usernameAccessibilityFocused Boolean indicating if the username field should take focus when a screen reader is in use.
 * @param isLoading Boolean indicating if a login operation is in progress, disabling the buttons.
 * @param requestUsernameFocus Boolean to trigger focus on the username field.
 * @param triggerUsernameFocusOnAppear Boolean to trigger username focus when the screen appears.
 * @param canLaunchForgotUsernameWorkflow Boolean passed to the forgot login information screen.
 * @param canLaunchForgotPasswordWorkflow Boolean passed to the forgot login information screen.
 * @param hasExtraSupportOptions Boolean passed to the forgot login information screen.
 * @param isMyChartCentral Boolean indicating if the organization is using MyChart Central, used for certain UI adjustments.
 * @param showShimmer Boolean to display a shimmer effect on the login container border.
 * @param onForgotEpicIDPasswordSelected Action invoked when the "Forgot EpicID Password" link is selected.
 * @param onForgotUsernameSelected Action invoked when the "Forgot Username" link is selected.
 * @param onForgotPasswordSelected Action invoked when the "Forgot Password" link is selected.
 * @param onExtraSupportSelected Action invoked when the "Extra Support" link is selected.
 * @param onMyChartCentralSupportSelected Action invoked when the "MyChart Central Support" link is selected.
 * @param isVerifyingPasskey Boolean indicating if passkey verification is in progress, adjusting the button texts.
 * @param scrollState Scroll state of the enclosing screen, used to keep the focused field visible.
 * @param theme Theme used for the buttons.
 * @param modifier [Modifier] to apply to the EpicIDContainer layout.
 */
@Composable
fun EpicIDContainer(
    usernameLabel: String,
    username: String,
    setUsername: (String, LoginMode) -> Unit,
    passwordLabel: String,
    password: String,
    setPassword: (String) -> Unit,
    passkeyEnabled: Boolean,
    loginMode: LoginMode,
    onContinueSelected: (Context) -> Unit,
    onEditSelected: (Context) -> Unit,
    onLoginSelected: () -> Unit,
    onPasskeySelected: () -> Unit,
    organizationName: String,
    usernameAccessibilityFocused: Boolean,
    isLoading: Boolean,
    requestUsernameFocus: Boolean,
    triggerUsernameFocusOnAppear: Boolean,
    canLaunchForgotUsernameWorkflow: Boolean,
    canLaunchForgotPasswordWorkflow: Boolean,
    hasExtraSupportOptions: Boolean,
    isMyChartCentral: Boolean,
    showShimmer: Boolean,
    onForgotEpicIDPasswordSelected: (Context) -> Unit,
    onForgotUsernameSelected: (Context) -> Unit,
    onForgotPasswordSelected: (Context) -> Unit,
    onExtraSupportSelected: () -> Unit,
    onMyChartCentralSupportSelected: () -> Unit,
    isVerifyingPasskey: Boolean,
    scrollState: ScrollState,
    theme: IPETheme,
    modifier: Modifier,
) {

    // Captured once per composition. Click handlers and effects use this context for string
    // lookups and pass it to the caller's callbacks, because stringResource cannot be called
    // there.
    val context = LocalContext.current
    // Scope tied to this composable, so scroll animations and the 1000 ms login lock launched in
    // it are cancelled when the container leaves the composition.
    val coroutineScope = rememberCoroutineScope()
    // Converts the measured username text height from pixels to dp and the screen height from dp
    // to pixels.
    val density = LocalDensity.current
    // Used only by the loginMode effect, to drop the current focus before the password field is
    // asked to take it.
    val focusManager = LocalFocusManager.current

    // A blank label, including one made only of spaces, falls back to the localized default; the
    // password label on the next line follows the same rule.
    val actualUsernameLabel = if (usernameLabel.isBlank()) stringResource(R.string.wp_login_username) else usernameLabel
    val actualPasswordLabel = if (passwordLabel.isBlank()) stringResource(R.string.wp_login_password) else passwordLabel
    val epicIdString = stringResource(R.string.wp_login_epic_id)
    // Label for the single combined field: the default string receives only the EpicID text, while
    // a custom usernameLabel is passed into the override string together with it.
    val oneFieldLoginLabel = if (usernameLabel.isBlank()) {
        stringResource(R.string.wp_login_username_or_epic_id_default, epicIdString)
    } else {
        stringResource(R.string.wp_login_username_or_epic_id_override, usernameLabel, epicIdString)
    }
    // Set by the forgot-login link and cleared by the dismiss lambda given to
    // ForgotLoginInformationScreen at the end of this function; while it is true, that screen is
    // composed.
    var showForgotLoginInformation by remember { mutableStateOf(false) }
    val isEpicID = loginMode is LoginMode.EpicID
    // The dedicated passkey button appears only in EpicID with passkeyEnabled. OneField shows the
    // passkey image on the main button instead, and only while verifying.
    val showEpicIDPasskeyButton = isEpicID && passkeyEnabled
    // Only EpicID and Local show the password field, so in OneField a password can arrive only
    // through the hidden autofill field inside UsernameField.
    val showPasswordField = isEpicID || loginMode is LoginMode.Local
    // Decides whether the forgot-login link appears. It is true in EpicID and OneField regardless
    // of the flags, and in Local only when canLaunchForgotUsernameWorkflow or canLaunchForgotPasswordWorkflow is set.
    val isUsernameAndPasswordSeparate = canLaunchForgotUsernameWorkflow || canLaunchForgotPasswordWorkflow || isEpicID || loginMode is LoginMode.OneField

    // Set for 1000 ms after each non-OneField login tap and read by loginEnabled, so the login
    // button stays disabled for that window.
    var loginInProgress by remember { mutableStateOf(false) }
    // Height in dp of one line of the bold username, taken from an invisible single-line copy. It
    // stays 0 dp until that copy is laid out and is used to size the pencil icon.
    var textHeight by remember { mutableStateOf(0.dp) }
    var labelHeight by remember { mutableIntStateOf(0) }
    // Raised by tapping the read-only username row, or 100 ms after triggerUsernameFocusOnAppear
    // by its effect. The effect keyed on this flag consumes it and resets it once the editable
    // field is shown.
    var requestUsernameFocusOnAppear by remember { mutableStateOf(false) }
    // Raised whenever the user continues from the editable username field. When the caller
    // switches to EpicID or Local, the loginMode effect reads it, focuses the password field and
    // clears it.
    var requestPasswordFocusOnExpansion by remember { mutableStateOf(false) }
    // Pulsed true for 100 ms by the focus-on-appear effect and passed as showKeyboard to
    // UsernameField, so the keyboard is requested only during that window.
    var triggerShowKeyboard by remember { mutableStateOf(false) }

    // Handed down to the two fields, so the effects and callbacks here can move focus between
    // them.
    val usernameFocusRequester = remember { FocusRequester() }
    val passwordFocusRequester = remember { FocusRequester() }

    // Store actual positions in absolute pixels
    val screenHeightPx = with(density) { LocalConfiguration.current.screenHeightDp.dp.toPx() }

    // The scroll helpers below read the keyboard top when they run, so a keyboard opened since
    // the composition that created them is seen.
    val keyboardTop = rememberKeyboardTop()

    // These hold the window y of each field's vertical middle. A field at y = 1000
    // px with height 120 px stores 1060. Both stay 0 until the field is first laid out.
    var usernameFieldMiddlePx by remember { mutableFloatStateOf(0f) }
    var passwordFieldMiddlePx by remember { mutableFloatStateOf(0f) }

    val isOneField = loginMode is LoginMode.OneField
    // Accessibility description of the editable username field: the combined label in OneField,
    // the EpicID string in EpicID, and otherwise the resolved username label.
    val usernameFieldLabel = if (isOneField) {
        oneFieldLoginLabel
    } else if (isEpicID) {
        epicIdString
    } else {
        actualUsernameLabel
    }
    val isLocal = loginMode is LoginMode.Local
    // Read out for the read-only username row, which announces itself as a button: the username
    // followed by an edit hint. Only Local names the configured username label; every other mode
    // uses the EpicID edit text.
    val usernameFieldAx = if (isLocal) {
        "$username, ${context.getString(R.string.wp_login_edit_username, actualUsernameLabel)}"
    } else {
        "$username, ${context.getString(R.string.wp_login_edit_epic_id)}"
    }
    // Password field description: Local includes the label and organizationName, EpicID uses its
    // own fixed text, and OneField, where the field is hidden, falls back to the plain label.
    val passwordFieldAx = if (isLocal) {
        context.getString(R.string.wp_login_local_password_ax, actualPasswordLabel, organizationName)
    } else if (isEpicID) {
        context.getString(R.string.wp_login_epic_id_password_ax)
    } else {
        actualPasswordLabel
    }

    // Scrolls so that the username field sits above the keyboard (or the screen bottom)
    fun scrollToUsername() {
        // Runs without a wait, so it reads usernameFieldMiddlePx and the keyboard height as they
        // are when the coroutine starts.
        coroutineScope.launch {
            val keyboardTopPx = keyboardTop.value.toFloat()
            // A height of 0 means no global layout pass has been seen yet, so the screen height in
            // pixels stands in as the visible bottom.
            val visibleBottomPx = if (keyboardTopPx > 0f) keyboardTopPx else screenHeightPx
            // Example: with a visible bottom of 1500 px, a middle of 1700 px scrolls down by 200
            // px and a middle of 200 px scrolls up by 1300 px. Any middle from 300 px up to the
            // visible bottom leaves the scroll alone.
            if (usernameFieldMiddlePx > visibleBottomPx) {
                // The overflow is added to the current offset and truncated to whole pixels by
                // toInt.
                scrollState.animateScrollTo(scrollState.value + (usernameFieldMiddlePx - visibleBottomPx).toInt())
            } else if (usernameFieldMiddlePx < 300f) {
                scrollState.animateScrollTo(scrollState.value - (visibleBottomPx - usernameFieldMiddlePx).toInt())
            }
        }
    }

    // Scrolls so that the password field sits above the keyboard (or the screen bottom)
    fun scrollToPassword() {
        // Uses the same thresholds and arithmetic as scrollToUsername, applied to
        // passwordFieldMiddlePx.
        coroutineScope.launch {
            // The field position and the keyboard top are read after this 200 ms wait, so they
            // reflect layout done since the request, including a keyboard that opened meanwhile.
            delay(200L)
            val keyboardTopPx = keyboardTop.value.toFloat()
            val visibleBottomPx = if (keyboardTopPx > 0f) keyboardTopPx else screenHeightPx
            if (passwordFieldMiddlePx > visibleBottomPx) {
                scrollState.animateScrollTo(scrollState.value + (passwordFieldMiddlePx - visibleBottomPx).toInt())
            } else if (passwordFieldMiddlePx < 300f) {
                scrollState.animateScrollTo(scrollState.value - (visibleBottomPx - passwordFieldMiddlePx).toInt())
            }
        }
    }

    // The key is the combined Boolean, so this runs on first composition and again whenever it
    // flips either way. It focuses only while it holds, when the editable username field is
    // composed.
    val focusEditableUsername = requestUsernameFocus && (isMyChartCentral || isOneField)
    LaunchedEffect(focusEditableUsername) {
        // Focus is forced only for screen reader users: usernameAccessibilityFocused must be set
        // and TalkBack must be on.
        if (focusEditableUsername && usernameAccessibilityFocused && AccessibilityUtil.isTalkBackEnabled(context)) {
            usernameFocusRequester.requestFocus()
        }
    }

    // Once the flag is raised, this focuses the editable username field and shows the keyboard,
    // but only in modes where that field is composed. The mode and isMyChartCentral are read as
    // captured by the composition that launched the effect.
    LaunchedEffect(requestUsernameFocusOnAppear) {
        if (requestUsernameFocusOnAppear && (isMyChartCentral || loginMode is LoginMode.OneField)) {
            // The keyboard flag goes up before focus is requested and drops after 100 ms, so
            // UsernameField sees one true-then-false pulse.
            triggerShowKeyboard = true
            usernameFocusRequester.requestFocus()
            delay(100L)
            triggerShowKeyboard = false
            // Resetting the flag restarts this effect with false, which does nothing, so the next
            // raise starts a fresh cycle.
            requestUsernameFocusOnAppear = false
        }
    }

    // Hands off to the effect above after 100 ms instead of focusing directly, so appear-time
    // requests and edit-row taps both go through the same focus-and-keyboard sequence.
    LaunchedEffect(triggerUsernameFocusOnAppear) {
        if (triggerUsernameFocusOnAppear) {
            delay(100L)
            requestUsernameFocusOnAppear = true
        }
    }

    // Keyed on loginMode, so it runs on first composition and on each mode change. It moves focus
    // to the password field after a OneField continue, or on any entry into EpicID or Local while
    // accessibility is on and isMyChartCentral is false.
    LaunchedEffect(loginMode) {
        if ((loginMode is LoginMode.EpicID || loginMode is LoginMode.Local) &&
            (requestPasswordFocusOnExpansion || (AccessibilityUtil.isAccessibilityEnabled(context) && !isMyChartCentral))
        ) {
            // The 100 ms wait lets the password field, which appears through AnimatedVisibility
            // when the mode changes, be composed before passwordFocusRequester is used.
            delay(100.milliseconds)
            focusManager.clearFocus()
            passwordFocusRequester.requestFocus()
            scrollToPassword()
            // Cleared only after focusing. A later mode change without a continue therefore
            // focuses the password field only under the accessibility condition.
            requestPasswordFocusOnExpansion = false
        }
    }

    // Padding before shimmeringBorder puts the border 16 dp below the top edge, and padding after
    // it insets the contents inside the border. The border shows only in EpicID.
    Column(
        modifier = modifier
            .padding(top = 16.dp)
            .shimmeringBorder(
                color = colorResource(R.color.wp_EpicRed),
                cornerRadius = 6f,
                topOffset = (labelHeight * 1.1 / 2).toInt(),
                showBorder = loginMode == LoginMode.EpicID,
                showShimmer = showShimmer
            )
            .padding(horizontal = 16.dp)
            .padding(bottom = 16.dp)
    ) {
        // The label's measured height feeds labelHeight for the border offset. Its semantics are
        // cleared in OneField or isMyChartCentral layouts, where the editable field carries its
        // own description.
        EpicIDLabel(
            usernameLabel,
            loginMode,
            Modifier
                .padding(vertical = 4.dp)
                .align(Alignment.Start)
                .onGloballyPositioned { coordinates -> labelHeight = coordinates.size.height }
                .background(Color.White)
                .then(if (!isOneField && !isMyChartCentral) Modifier else Modifier.clearAndSetSemantics { })
        )

        // Fades between layouts whenever the mode or the disabled state changes. The content uses
        // the mode from the pair, so a layout fading out keeps the mode it was drawn with, and
        // setUsername reports that same mode.
        Crossfade(
            targetState = Pair(loginMode, isLoading || isVerifyingPasskey),
            modifier = Modifier.fillMaxWidth(),
            label = "One field cross fade"
        ) { (mode, isDisabled) ->
            if ((mode != LoginMode.EpicID && mode != LoginMode.Local) || isMyChartCentral) {
                // Editable field, shown in OneField, and in every mode when isMyChartCentral is
                // true.
                UsernameField(
                    username = username,
                    password = password,
                    setUsername = { setUsername(it, mode) },
                    setPassword = {
                        setPassword(it)
                        if (it.isNotEmpty()) {
                            // A non-empty password, such as one autofilled into the hidden
                            // password field, counts as a continue; clearing the password to empty
                            // does not.
                            requestPasswordFocusOnExpansion = true
                            onContinueSelected(context)
                        }
                    },
                    showPasswordAutofillField = !showPasswordField,
                    oneFieldContentDescription = usernameFieldLabel,
                    showKeyboard = triggerShowKeyboard,
                    isDisabled = isDisabled,
                    usernameFocusRequester = usernameFocusRequester,
                    updateUsernameFieldPosition = { offset, height ->
                        usernameFieldMiddlePx = offset.y + height * 0.5f
                    },
                    scrollToUsername = { scrollToUsername() },
                    onContinuePressed = {
                        if (!isMyChartCentral) {
                            // If onContinueSelected switches the mode to EpicID or Local, the
                            // loginMode effect focuses the password field because of this flag.
                            requestPasswordFocusOnExpansion = true
                            onContinueSelected(context)
                        } else {
                            // With isMyChartCentral the editable field stays in place, so focus
                            // moves straight to the password field and the page scrolls to it.
                            passwordFocusRequester.requestFocus()
                            scrollToPassword()
                        }
                    }
                )
            } else {
                // Read-only username row, used for EpicID and Local when isMyChartCentral is
                // false.
                Box {
                    // The invisible copy is limited to one line and forced to 0 dp wide, so it
                    // adds height but no width and measures one line even when the visible
                    // username wraps. Its size callback sits inside the 12 dp padding, so
                    // textHeight is the bare text height.
                    val segments = listOf(
                        MyChartTextSegment(username, FontRamp.Body, listOf(MyChartTextSegmentAttribute.BOLD))
                    )
                    // Invisible copy of the username, measured to size the pencil icon
                    MyChartText(
                        segments,
                        Modifier
                            .padding(12.dp)
                            .alpha(0f)
                            .onGloballyPositioned { coordinates ->
                                textHeight = with(density) { coordinates.size.height.toDp() }
                            }
                            .then(Modifier.width(0.dp))
                            .focusable(false)
                            .clearAndSetSemantics { },
                        maxLines = 1
                    )
                    // The whole row is one button for accessibility, described by usernameFieldAx.
                    // A tap calls onEditSelected and then raises the focus-on-appear flag, so the
                    // editable field gets focus once it is shown.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                onEditSelected(context)
                                requestUsernameFocusOnAppear = true
                            }
                            .clearAndSetSemantics {
                                role = Role.Button
                                contentDescription = usernameFieldAx
                            },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f, fill = false) lets the username shrink to leave room for the
                        // pencil without stretching past its own width, which keeps the pencil
                        // next to the text.
                        MyChartText(
                            listOf(
                                MyChartTextSegment(username, FontRamp.Body, listOf(MyChartTextSegmentAttribute.BOLD))
                            ),
                            Modifier
                                .padding(start = 12.dp, top = 12.dp, end = 6.dp, bottom = 12.dp)
                                .focusable(false)
                                .clearAndSetSemantics { }
                                .weight(1f, fill = false)
                        )
                        // Example: a 20 dp text line gives a 32 dp image slot with 6 dp padding
                        // above and below, so the pencil is drawn 20 dp tall to match the text.
                        Image(
                            painter = painterResource(R.drawable.wp_pencil),
                            contentDescription = null,
                            modifier = Modifier
                                .height(textHeight + 12.dp)
                                .padding(vertical = 6.dp)
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // Slides the password step in and out as showPasswordField changes, so the field is
        // composed only in EpicID and Local.
        AnimatedVisibility(visible = showPasswordField) {
            Column {
                // Visible label only; its semantics are cleared because passwordFieldAx already
                // describes the field.
                MyChartText(
                    actualPasswordLabel,
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .focusable(false)
                        .clearAndSetSemantics { },
                    FontRamp.Subtle
                )
                // The hidden username copy is skipped under isMyChartCentral, where the editable
                // username field stays on screen above. The keyboard Done action calls
                // onLoginSelected directly rather than going through the button's click handler.
                PasswordField(
                    username = username,
                    password = password,
                    setPassword = setPassword,
                    showUsernameAutofillField = !isMyChartCentral,
                    passwordFieldContentDescription = passwordFieldAx,
                    onDoneAction = onLoginSelected,
                    passwordFocusRequester = passwordFocusRequester,
                    updatePasswordPosition = { offset, height ->
                        passwordFieldMiddlePx = offset.y + height * 0.5f
                    },
                    scrollToPassword = { scrollToPassword() }
                )
            }
        }

        // Forgot-login link, disabled while loading or verifying a passkey. Tapping it opens
        // ForgotLoginInformationScreen through showForgotLoginInformation.
        if (isUsernameAndPasswordSeparate) {
            Spacer(Modifier.height(8.dp))
            ComposableCoreButton(
                onClick = { showForgotLoginInformation = true },
                modifier = Modifier,
                buttonType = CoreButton.ButtonType.LINK,
                enabled = !isLoading && !isVerifyingPasskey,
                text = stringResource(R.string.wp_login_forgot_login_info),
                priority = ButtonPriority.PRIMARY,
                tone = ButtonTone.POSITIVE,
                theme = theme
            )
        }

        // Gap before the main button: 16 dp in EpicID and 32 dp in other modes.
        if (showPasswordField || isUsernameAndPasswordSeparate) {
            Spacer(Modifier.height(if (isEpicID) 16.dp else 32.dp))
        }

        // Built only when a button will show it: the main button while verifying in OneField, or
        // the EpicID passkey button. getDrawable can return null, in which case no tint is applied
        // and the button gets no image.
        val passkeyDrawable = if ((isVerifyingPasskey && isOneField) || showEpicIDPasskeyButton) {
            AppCompatResources.getDrawable(context, R.drawable.personwithheartkey)?.apply {
                setTint(colorResource(R.color.wp_EpicRed).toArgb())
            }
        } else {
            null
        }

        // OneField needs only a non-blank username. Other modes need a non-empty username and
        // password and no active login lock. Example: a username of two spaces enables Local login
        // with any password but keeps OneField disabled.
        val loginEnabled = !isLoading && !isVerifyingPasskey && if (isOneField) {
            username.isNotBlank()
        } else {
            username.isNotEmpty() && password.isNotEmpty() && !loginInProgress
        }

        // Animates size changes of the main button, such as when its text or image changes.
        Box(modifier = Modifier.animateContentSize(animationSpec = tween(durationMillis = 300))) {
            // The first match wins: the verifying text in OneField, then the loading text, then
            // continue in OneField, and otherwise login for EpicID and Local.
            val loginButtonText = if (isVerifyingPasskey && !isEpicID && !isLocal) {
                stringResource(R.string.wp_login_verifying_passkey)
            } else if (isLoading) {
                stringResource(R.string.wp_login_loading)
            } else if (!isEpicID && !isLocal) {
                stringResource(R.string.wp_core_generic_continue)
            } else {
                stringResource(R.string.wp_login_login_button)
            }
            ComposableCoreButton(
                onClick = {
                    if (loginMode is LoginMode.OneField) {
                        // OneField continue: the flag is set so that the password field gets focus
                        // if the caller switches to a password mode.
                        coroutineScope.launch {
                            requestPasswordFocusOnExpansion = true
                            onContinueSelected(context)
                        }
                    } else {
                        // Login is called first, then the button is locked. A tap at t = 0 keeps
                        // loginEnabled false until about t = 1000 ms.
                        onLoginSelected()
                        coroutineScope.launch {
                            loginInProgress = true
                            delay(1000L)
                            loginInProgress = false
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp),
                enabled = loginEnabled,
                text = loginButtonText,
                backgroundColor = if (loginMode == LoginMode.EpicID && loginEnabled) {
                    // A red background with white text and a CUSTOM tone applies only to an
                    // enabled EpicID button. A disabled button, or any other mode, uses the
                    // theme's branded login colors and the POSITIVE tone.
                    colorResource(R.color.wp_EpicRed)
                } else {
                    Color(theme.getBrandedColor(context, IPETheme.BrandedColor.LOGIN_BUTTON_COLOR))
                },
                textColor = if (loginMode == LoginMode.EpicID && loginEnabled) {
                    Color.White
                } else {
                    Color(theme.getBrandedColor(context, IPETheme.BrandedColor.LOGIN_BUTTON_TEXT_COLOR))
                },
                priority = ButtonPriority.PRIMARY,
                tone = if (loginMode == LoginMode.EpicID && loginEnabled) ButtonTone.CUSTOM else ButtonTone.POSITIVE,
                theme = theme,
                image = if (isVerifyingPasskey && isOneField) passkeyDrawable else null
            )
        }

        // Animates the passkey button appearing and disappearing.
        Column(modifier = Modifier.animateContentSize(animationSpec = tween(durationMillis = 300))) {
            if (showEpicIDPasskeyButton) {
                // Unlike the main button, this stays enabled while isLoading. It disables itself
                // only during passkey verification, when its text switches to the verifying
                // message.
                ComposableCoreButton(
                    onClick = { onPasskeySelected() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                        .padding(horizontal = 4.dp),
                    enabled = !isVerifyingPasskey,
                    text = stringResource(
                        if (isVerifyingPasskey) R.string.wp_login_verifying_passkey else R.string.wp_login_log_in_with_passkey
                    ),
                    backgroundColor = colorResource(R.color.wp_EpicRed),
                    textColor = colorResource(R.color.wp_EpicRed),
                    priority = ButtonPriority.SECONDARY,
                    tone = ButtonTone.CUSTOM,
                    theme = theme,
                    image = passkeyDrawable
                )
            }
        }
    }

    // Composed alongside the container while showForgotLoginInformation is true.
    // isLiveOnMyChartCentral is always passed as true here, and the trailing lambda is the dismiss
    // action that clears the flag.
    if (showForgotLoginInformation) {
        ForgotLoginInformationScreen(
            usernameLabel,
            passwordLabel,
            canLaunchForgotUsernameWorkflow = canLaunchForgotUsernameWorkflow,
            canLaunchForgotPasswordWorkflow = canLaunchForgotPasswordWorkflow,
            hasExtraSupportOptions = hasExtraSupportOptions,
            isLiveOnMyChartCentral = true,
            isMyChartCentral,
            onForgotEpicIDPasswordSelected,
            onForgotUsernameSelected,
            onForgotPasswordSelected,
            onExtraSupportSelected,
            onMyChartCentralSupportSelected,
            theme
        ) {
            showForgotLoginInformation = false
        }
    }
}

/**
 * Editable username input, optionally stacked over a hidden password input so autofill can find
 * both fields. It reports its window position on every layout, scrolls into view when focused, and
 * drops typing while isDisabled.
 */
@Composable
fun UsernameField(
    username: String,
    password: String,
    setUsername: (String) -> Unit,
    setPassword: (String) -> Unit,
    showPasswordAutofillField: Boolean,
    oneFieldContentDescription: String,
    showKeyboard: Boolean,
    isDisabled: Boolean,
    usernameFocusRequester: FocusRequester,
    updateUsernameFieldPosition: (Offset, Int) -> Unit,
    scrollToUsername: () -> Unit,
    onContinuePressed: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(modifier = modifier) {
        // Box children draw in order: the hidden password field first, then the white overlay
        // covering the whole Box, then the username field on top. The password field is hidden
        // from accessibility and never asks for the keyboard.
        if (showPasswordAutofillField) {
            // Password field kept under an opaque overlay for autofill
            MyChartSecureTextField(
                onValueChange = setPassword,
                value = password,
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
                autofillHints = listOf("password"),
                showKeyboard = false,
                modifier = Modifier.clearAndSetSemantics { }
            )
            Box(
                Modifier
                    .matchParentSize()
                    .background(Color.White)
            )
        }
        MyChartTextField(
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned { coordinates ->
                    updateUsernameFieldPosition(coordinates.positionInWindow(), coordinates.size.height)
                }
                .onFocusChanged {
                    // Any focus gain, whether by tap, keyboard navigation or requestFocus,
                    // triggers the scroll.
                    if (it.hasFocus) {
                        scrollToUsername()
                    }
                }
                .focusRequester(usernameFocusRequester),
            contentDescription = oneFieldContentDescription,
            onValueChange = { text ->
                if (!isDisabled) {
                    // While isDisabled, typed changes are dropped, so the field keeps showing the
                    // caller's username.
                    setUsername(text)
                }
            },
            value = username,
            singleLine = true,
            transformationMethod = EndCursorTransformationMethod(),
            inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
            showKeyboard = showKeyboard,
            autofillHints = listOf("username"),
            keyboardType = KeyboardType.Email,
            onDone = { onContinuePressed() }
        )
    }
}

/**
 * Password input that mirrors UsernameField: an optional hidden username copy for autofill under a
 * white overlay, position reporting for scrollToPassword, and a keyboard Done action that runs
 * onDoneAction.
 */
@Composable
fun PasswordField(
    username: String,
    password: String,
    setPassword: (String) -> Unit,
    showUsernameAutofillField: Boolean,
    passwordFieldContentDescription: String,
    onDoneAction: () -> Unit,
    passwordFocusRequester: FocusRequester,
    updatePasswordPosition: (Offset, Int) -> Unit,
    scrollToPassword: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(modifier = modifier) {
        // The hidden username copy shows the current username and ignores every edit, including
        // autofill into it, so it never changes the caller's state.
        if (showUsernameAutofillField) {
            // Username field kept under an opaque overlay for autofill
            MyChartTextField(
                modifier = Modifier.clearAndSetSemantics { },
                onValueChange = { },
                value = username,
                singleLine = true,
                inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                autofillHints = listOf("username")
            )
            Box(
                Modifier
                    .matchParentSize()
                    .background(Color.White)
            )
        }
        MyChartSecureTextField(
            contentDescription = passwordFieldContentDescription,
            onValueChange = setPassword,
            value = password,
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
            autofillHints = listOf("password"),
            keyboardType = KeyboardType.Password,
            onDone = onDoneAction,
            modifier = Modifier
                .onGloballyPositioned { coordinates ->
                    updatePasswordPosition(coordinates.positionInWindow(), coordinates.size.height)
                }
                .onFocusChanged {
                    // As in the username field, any focus gain triggers the scroll.
                    if (it.hasFocus) {
                        scrollToPassword()
                    }
                }
                .focusRequester(passwordFocusRequester)
        )
    }
}

/**
 * Tracks the height of the window's visible display frame, which is the top of the soft keyboard when it is shown.
 */
@Composable
fun rememberKeyboardTop(): State<Int> {
    // Holds 0 until the first global layout pass runs the listener.
    val keyboardTop = remember { mutableIntStateOf(0) }
    val view = LocalView.current
    // Keyed on the view, so the listener is registered again if LocalView changes and removed when
    // the caller leaves the composition.
    DisposableEffect(view) {
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val rect = Rect()
            // Reads the part of the window not covered by system UI such as the keyboard; the
            // stored value is that frame's height in pixels.
            view.getWindowVisibleDisplayFrame(rect)
            keyboardTop.intValue = rect.height()
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        onDispose {
            view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
    }
    // Returned as State, so readers such as the scroll helpers see the value current at the moment
    // they read it.
    return keyboardTop
}

/**
 * Renders the container in OneField mode with sample values and no-op callbacks.
 */
@Composable
fun PreviewEpicIDContainerOneField() {
    EpicIDContainer(
        usernameLabel = "",
        username = "DemoPatient@mychart.example",
        setUsername = { _, _ -> },
        passwordLabel = "",
        password = "demopassword",
        setPassword = { },
        passkeyEnabled = true,
        loginMode = LoginMode.OneField,
        onContinueSelected = { },
        onEditSelected = { },
        onLoginSelected = { },
        onPasskeySelected = { },
        organizationName = "Example Health Clinics",
        usernameAccessibilityFocused = false,
        isLoading = false,
        requestUsernameFocus = false,
        triggerUsernameFocusOnAppear = false,
        canLaunchForgotUsernameWorkflow = true,
        canLaunchForgotPasswordWorkflow = true,
        hasExtraSupportOptions = true,
        isMyChartCentral = false,
        showShimmer = true,
        onForgotEpicIDPasswordSelected = { },
        onForgotUsernameSelected = { },
        onForgotPasswordSelected = { },
        onExtraSupportSelected = { },
        onMyChartCentralSupportSelected = { },
        isVerifyingPasskey = false,
        scrollState = rememberScrollState(),
        theme = PEThemeProvider.theme,
        modifier = Modifier.padding(16.dp)
    )
}

/**
 * The same sample data in EpicID mode, which shows the read-only username row, the password field,
 * the border and the passkey button.
 */
@Composable
fun PreviewEpicIDContainerEpicID() {
    EpicIDContainer(
        usernameLabel = "",
        username = "DemoPatient@mychart.example",
        setUsername = { _, _ -> },
        passwordLabel = "",
        password = "demopassword",
        setPassword = { },
        passkeyEnabled = true,
        loginMode = LoginMode.EpicID,
        onContinueSelected = { },
        onEditSelected = { },
        onLoginSelected = { },
        onPasskeySelected = { },
        organizationName = "Example Health Clinics",
        usernameAccessibilityFocused = false,
        isLoading = false,
        requestUsernameFocus = false,
        triggerUsernameFocusOnAppear = false,
        canLaunchForgotUsernameWorkflow = true,
        canLaunchForgotPasswordWorkflow = true,
        hasExtraSupportOptions = true,
        isMyChartCentral = false,
        showShimmer = true,
        onForgotEpicIDPasswordSelected = { },
        onForgotUsernameSelected = { },
        onForgotPasswordSelected = { },
        onExtraSupportSelected = { },
        onMyChartCentralSupportSelected = { },
        isVerifyingPasskey = false,
        scrollState = rememberScrollState(),
        theme = PEThemeProvider.theme,
        modifier = Modifier.padding(16.dp)
    )
}

/**
 * Local mode sample with a plain username. passkeyEnabled is set, but no passkey button appears
 * outside EpicID.
 */
@Composable
fun PreviewEpicIDContainerLocal() {
    EpicIDContainer(
        usernameLabel = "",
        username = "DemoPatient",
        setUsername = { _, _ -> },
        passwordLabel = "",
        password = "demopassword",
        setPassword = { },
        passkeyEnabled = true,
        loginMode = LoginMode.Local,
        onContinueSelected = { },
        onEditSelected = { },
        onLoginSelected = { },
        onPasskeySelected = { },
        organizationName = "Example Health Clinics",
        usernameAccessibilityFocused = false,
        isLoading = false,
        requestUsernameFocus = false,
        triggerUsernameFocusOnAppear = false,
        canLaunchForgotUsernameWorkflow = true,
        canLaunchForgotPasswordWorkflow = true,
        hasExtraSupportOptions = true,
        isMyChartCentral = false,
        showShimmer = true,
        onForgotEpicIDPasswordSelected = { },
        onForgotUsernameSelected = { },
        onForgotPasswordSelected = { },
        onExtraSupportSelected = { },
        onMyChartCentralSupportSelected = { },
        isVerifyingPasskey = false,
        scrollState = rememberScrollState(),
        theme = PEThemeProvider.theme,
        modifier = Modifier.padding(16.dp)
    )
}
