/*
 * Shows the forgot-login options as a sheet that slides up from the bottom of a full-screen,
 * dimmed dialog. ForgotLoginInformationScreen owns the dialog: it rebuilds the dialog on rotation
 * and copies the activity window's layout attributes onto the dialog window. It also animates the
 * sheet in and adds a top bar whose close button calls onDismiss, as the dialog's own dismiss
 * request does. ForgotLoginInformationContent draws the sheet's body and picks which options
 * appear from the two MyChart Central flags and the two workflow flags. Taps leave through the
 * callbacks, and the three card callbacks also receive a Context.
 */
package com.brivitra.patientengagement.authentication.login.views

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.view.WindowManager

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider

import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.core.compose.MyChartSegmentedText
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.MyChartTextSegment
import com.brivitra.patientengagement.core.compose.MyChartTextSegmentAttribute
import com.brivitra.patientengagement.core.compose.PreviewTheme
import com.brivitra.patientengagement.core.compose.bar.CompactCoreTopBar
import com.brivitra.patientengagement.core.compose.bar.menu.CoreBarMenu
import com.brivitra.patientengagement.core.compose.button.ComposableCoreButton
import com.brivitra.patientengagement.core.compose.button.icon.CoreCloseIconButton
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.ui.buttons.CoreButton
import com.brivitra.patientengagement.core.ui.buttons.InteractableCard
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils

/**
 * Composable for the forgot login information screen, this is separated out so that it can be used with a preview.
 *
 * @param usernameLabel - A String representation of the string which is used to label the forgot username option
 * @param passwordLabel - A String representation of the string which is used to label the forgot password option
 * @param canLaunchForgotUsernameWorkflow - Whether the forgot username workflow can be launched
 * @param canLaunchForgotPasswordWorkflow - Whether the forgot password workflow can be launched
 * @param hasExtraSupportOptions - Whether the extra support option should be displayed
 * @param isLiveOnMyChartCentral - Whether the current unit is live on a myChart central instance
 * @param isMyChartCentral - Whether the current unit is a myChart central unit
 * @param onForgotEpicID - Invoked when the forgot Epic ID card is tapped
 * @param onForgotUsernameSelected - Invoked when the forgot username card is tapped
 * @param onForgotPasswordSelected - Invoked when the forgot password card is tapped
 * @param onExtraSupportSelected - Invoked when the login more help button is tapped
 * @param onMyChartCentralSupportSelected - Invoked when the MyChart Central FAQ link is tapped
 * @param theme - The current theme of type IPETheme
 * @param modifier - The modifier for the layout
 */
@Composable
fun ForgotLoginInformationContent(
    usernameLabel: String,
    passwordLabel: String,
    canLaunchForgotUsernameWorkflow: Boolean,
    canLaunchForgotPasswordWorkflow: Boolean,
    hasExtraSupportOptions: Boolean,
    isLiveOnMyChartCentral: Boolean,
    isMyChartCentral: Boolean,
    onForgotEpicID: (context: Context) -> Unit,
    onForgotUsernameSelected: (context: Context) -> Unit,
    onForgotPasswordSelected: (context: Context) -> Unit,
    onExtraSupportSelected: () -> Unit,
    onMyChartCentralSupportSelected: () -> Unit,
    theme: IPETheme,
    modifier: Modifier = Modifier,
) {
    // Read here during composition because the click lambdas run outside composition, where
    // LocalContext can't be read.
    val context = LocalContext.current
    // The Column scrolls so that every card can still be reached when the content is taller than
    // the screen, such as in landscape.
    Box(modifier = modifier.fillMaxSize().background(Color.White)) {
        // The Column sets no horizontal alignment, so each child that should be centred aligns
        // itself and the rest start at the left edge. The order is fixed: image, title, spacer,
        // the optional Epic ID section, the username and password cards, then the help button.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
                .verticalScroll(rememberScrollState()),
        ) {
            // The image has no description and its semantics are cleared, so screen readers skip
            // it.
            Image(
                painter = painterResource(R.drawable.lock),
                contentDescription = null,
                modifier = Modifier
                    .height(175.dp)
                    .padding(top = 16.dp)
                    .align(Alignment.CenterHorizontally)
                    .clearAndSetSemantics {},
            )
            // The image and this title always show, whatever the flags. The title has 16 dp on
            // every side and is centred like the image.
            MyChartText(
                stringResource(R.string.wp_login_forgot_login_info),
                Modifier
                    .padding(16.dp)
                    .align(Alignment.CenterHorizontally),
                FontRamp.H1,
            )
            // When the Epic ID section is hidden, the first card sits 16 dp (the title's bottom
            // padding) + 8 dp (this spacer) + 8 dp (the card's own top padding) = 32 dp below the
            // title text. If no card shows either, the help button's 24 dp padding gives 48 dp.
            Spacer(Modifier.height(8.dp))
            // The Epic ID section shows when either MyChart Central flag is set, before any
            // username or password cards.
            if (isLiveOnMyChartCentral || isMyChartCentral) {
                // Adds to the 8 dp spacer above, for 12 dp before the Epic ID heading.
                Spacer(Modifier.height(4.dp))
                // A single segment carrying the BOLD attribute makes the whole heading bold in the
                // Body ramp. It aligns to the start and is inset 24 dp, the same side padding as
                // the cards, so the text lines up with their edges.
                MyChartSegmentedText(
                    listOf(
                        MyChartTextSegment(
                            stringResource(R.string.wp_login_i_have_epic_id),
                            FontRamp.Body,
                            listOf(MyChartTextSegmentAttribute.BOLD),
                        ),
                    ),
                    Modifier
                        .padding(start = 24.dp, top = 4.dp, end = 24.dp, bottom = 4.dp)
                        .align(Alignment.Start),
                )
                // The FAQ page name inside the sentence is styled as a link
                MyChartSegmentedText(
                    MyChartTextSegment.highlightSubstring(
                        stringResource(
                            R.string.wp_login_go_to_central_faq,
                            stringResource(R.string.wp_login_mychart_central_faq_page),
                        ),
                        stringResource(R.string.wp_login_mychart_central_faq_page),
                        MyChartTextSegment("", FontRamp.Subtle),
                        MyChartTextSegment("", FontRamp.Link),
                    ),
                    Modifier
                        .padding(start = 24.dp, end = 24.dp, bottom = 2.dp)
                        .align(Alignment.Start)
                        .clickable { onMyChartCentralSupportSelected() },
                )
                // Shown whenever this section is, regardless of the username and password workflow
                // flags.
                InteractableCard(
                    leadingIconRes = R.drawable.heartkey_with_circle,
                    label = stringResource(R.string.wp_login_forgot_epic_id_password),
                    onClick = { onForgotEpicID(context) },
                    modifier = Modifier
                        .padding(horizontal = 24.dp, vertical = 8.dp)
                        .fillMaxWidth(),
                )
                // Same condition as the two cards below combined, so this heading shows only when
                // at least one of them follows it.
                if ((canLaunchForgotUsernameWorkflow || canLaunchForgotPasswordWorkflow) && !isMyChartCentral) {
                    // Together with the Epic ID card's 8 dp bottom padding, this spacer leaves 40
                    // dp between that card and the second heading, five times the 8 dp gap between
                    // two ordinary cards.
                    Spacer(Modifier.height(32.dp))
                    // This heading has no top or bottom padding. The space above it comes only
                    // from the spacer, and the space below it comes only from the next card's 8 dp
                    // top padding.
                    MyChartSegmentedText(
                        listOf(
                            MyChartTextSegment(
                                stringResource(R.string.wp_login_i_do_not_have_epic_id),
                                FontRamp.Body,
                                listOf(MyChartTextSegmentAttribute.BOLD),
                            ),
                        ),
                        Modifier
                            .padding(start = 24.dp, end = 24.dp)
                            .align(Alignment.Start),
                    )
                }
            }
            // A MyChart Central unit never shows this card, even when the username workflow can
            // launch.
            if (canLaunchForgotUsernameWorkflow && !isMyChartCentral) {
                // With canLaunchForgotUsernameWorkflow true, isLiveOnMyChartCentral true and
                // isMyChartCentral false, this card shows under the second heading. With both
                // Central flags false, it shows with no heading at all, straight below the title.
                // With isMyChartCentral true, the Epic ID card is the only card offered, because
                // the password card has the same exclusion.
                InteractableCard(
                    leadingIconRes = R.drawable.idcard,
                    label = if (usernameLabel.isBlank()) {
                        // The code checks isBlank, not isEmpty, so a label made only of spaces
                        // also gets the default wording rather than an override with nothing
                        // visible in it.
                        stringResource(R.string.wp_login_recover_username_default)
                    } else {
                        // The caller's label fills the override string's format argument, so the
                        // card's wording uses the name the caller passes instead of the default
                        // text.
                        stringResource(R.string.wp_login_recover_username_override, usernameLabel)
                    },
                    onClick = { onForgotUsernameSelected(context) },
                    modifier = Modifier
                        .padding(horizontal = 24.dp, vertical = 8.dp)
                        .fillMaxWidth(),
                )
            }
            // This is checked separately from the username card, so either card can appear without
            // the other. Both are hidden on a MyChart Central unit.
            if (canLaunchForgotPasswordWorkflow && !isMyChartCentral) {
                // Uses the lock-with-reset icon and the same 24 dp side and 8 dp vertical padding
                // as every other card, so all the cards line up in one column of equal width.
                InteractableCard(
                    leadingIconRes = R.drawable.lockwithresetsymbol,
                    label = if (passwordLabel.isBlank()) {
                        // A blank passwordLabel, including one of only spaces, gives the default
                        // reset wording.
                        stringResource(R.string.wp_login_reset_password_default)
                    } else {
                        // Any other passwordLabel fills the override string's format argument, as
                        // the username card does.
                        stringResource(R.string.wp_login_reset_password_override, passwordLabel)
                    },
                    onClick = { onForgotPasswordSelected(context) },
                    modifier = Modifier
                        .padding(horizontal = 24.dp, vertical = 8.dp)
                        .fillMaxWidth(),
                )
            }
            // Does not depend on the MyChart Central flags; only hasExtraSupportOptions decides
            // it.
            if (hasExtraSupportOptions) {
                // The callback is passed on as it is because, unlike the card callbacks, it takes
                // no Context. The button comes last in the Column and is full width with 24 dp on
                // every side. The theme is passed on for the core button's styling.
                ComposableCoreButton(
                    text = stringResource(R.string.wp_login_need_more_help),
                    onClick = onExtraSupportSelected,
                    modifier = Modifier
                        .padding(horizontal = 24.dp, vertical = 24.dp)
                        .align(Alignment.CenterHorizontally)
                        .fillMaxWidth(),
                    buttonType = CoreButton.ButtonType.LINK,
                    theme = theme,
                )
            }
        }
    }
}

/**
 * Composable for the forgot login information screen.
 *
 * @param usernameLabel - A String representation of the string which is used to label the forgot username option
 * @param passwordLabel - A String representation of the string which is used to label the forgot password option
 * @param canLaunchForgotUsernameWorkflow - Whether the forgot username workflow can be launched
 * @param canLaunchForgotPasswordWorkflow - Whether the forgot password workflow can be launched
 * @param hasExtraSupportOptions - Whether the extra support option should be displayed
 * @param isLiveOnMyChartCentral - Whether the current unit is live on a myChart central instance
 * @param isMyChartCentral - Whether the current unit is a myChart central unit
 * @param onForgotEpicID - Invoked when the forgot Epic ID card is tapped
 * @param onForgotUsernameSelected - Invoked when the forgot username card is tapped
 * @param onForgotPasswordSelected - Invoked when the forgot password card is tapped
 * @param onExtraSupportSelected - Invoked when the login more help button is tapped
 * @param onMyChartCentralSupportSelected - Invoked when the MyChart Central FAQ link is tapped
 * @param theme - The current theme of type IPETheme
 * @param onDismiss - Invoked when the dialog is dismissed
 */
@Composable
fun ForgotLoginInformationScreen(
    usernameLabel: String,
    passwordLabel: String,
    canLaunchForgotUsernameWorkflow: Boolean,
    canLaunchForgotPasswordWorkflow: Boolean,
    hasExtraSupportOptions: Boolean,
    isLiveOnMyChartCentral: Boolean,
    isMyChartCentral: Boolean,
    onForgotEpicID: (context: Context) -> Unit,
    onForgotUsernameSelected: (context: Context) -> Unit,
    onForgotPasswordSelected: (context: Context) -> Unit,
    onExtraSupportSelected: () -> Unit,
    onMyChartCentralSupportSelected: () -> Unit,
    theme: IPETheme,
    onDismiss: () -> Unit,
) {
    // Recreate the dialog when the orientation changes
    key(LocalConfiguration.current.orientation) {
        // decorFitsSystemWindows = false lets the content draw under the system bars, which is why
        // system bar padding is applied to the content below.
        Dialog(
            onDismissRequest = { onDismiss() },
            properties = DialogProperties(usePlatformDefaultWidth = true, decorFitsSystemWindows = false),
        ) {
            // Inside the Dialog's content, LocalView is a view in the dialog's window, not the
            // activity's. That is why its parent can give the dialog window in the lookup below.
            val view = LocalView.current
            // Looks up both windows once per view. The view's context may be a ContextWrapper, so
            // the chain is walked up to the Activity; either window is null when its lookup fails.
            val (activityWindow, dialogWindow) = remember(view) {
                // Walk up the context wrappers to find the hosting Activity
                val activity = generateSequence(view.context) { (it as? ContextWrapper)?.baseContext }
                    .firstOrNull { it is Activity } as Activity?
                activity?.window to (view.parent as? DialogWindowProvider)?.window
            }

            // Give the dialog window the same layout attributes as the activity window, keeping its own window type
            SideEffect {
                // The copy needs both windows; if either lookup failed, the dialog keeps its
                // default window attributes.
                if (activityWindow != null && dialogWindow != null) {
                    // A fresh LayoutParams is filled and then assigned, rather than the dialog's
                    // own attributes being edited in place.
                    val attributes = WindowManager.LayoutParams()
                    // After this call the params hold the activity window's settings, such as its
                    // flags and soft input mode. The dialog window takes these settings when the
                    // params are assigned below.
                    attributes.copyFrom(activityWindow.attributes)
                    // Must come after copyFrom, which would otherwise leave the activity window's
                    // type on the dialog.
                    attributes.type = dialogWindow.attributes.type
                    // SideEffect runs after every successful recomposition, so this assignment is
                    // repeated each time, not just once.
                    dialogWindow.attributes = attributes
                }
            }

            // This half-transparent black layer fills the dialog behind the sheet, which is
            // aligned to the bottom.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.5f)),
            ) {
                // Starts false and is flipped only after the first composition, so
                // AnimatedVisibility sees a false-to-true change and plays the enter slide.
                // Starting at true would show the sheet with no animation.
                var visible by remember { mutableStateOf(false) }
                // The key on orientation rebuilds the dialog, so this state resets and the slide
                // plays again after each rotation.
                LaunchedEffect(Unit) {
                    // The Unit key makes this run once per dialog instance. Recompositions caused
                    // by new parameters, such as changed labels, neither reset visible nor replay
                    // the slide.
                    visible = true
                }

                // The offset lambda returns the full height, so the sheet starts or ends wholly
                // below the bottom edge, over 300 ms.
                AnimatedVisibility(
                    visible = visible,
                    modifier = Modifier.align(Alignment.BottomCenter),
                    enter = slideInVertically(animationSpec = tween(durationMillis = 300)) { it },
                    exit = slideOutVertically(animationSpec = tween(durationMillis = 300)) { it },
                ) {
                    // Gives the sliding sheet the full width of the dialog.
                    Box(modifier = Modifier.fillMaxWidth()) {
                        // statusBarsPadding is needed here because decorFitsSystemWindows is
                        // false; without it, the top bar would sit under the status bar. The top
                        // bar has an empty title. The Scaffold's paddingValues reserve the top
                        // bar's height, so the content starts below it.
                        Scaffold(
                            modifier = Modifier.statusBarsPadding(),
                            topBar = {
                                CompactCoreTopBar(
                                    title = "",
                                    actions = {
                                        CoreCloseIconButton(onClick = { onDismiss() })
                                        CoreBarMenu {}
                                    },
                                )
                            },
                        ) { paddingValues ->
                            // Content section
                            ForgotLoginInformationContent(
                                usernameLabel = usernameLabel,
                                passwordLabel = passwordLabel,
                                canLaunchForgotUsernameWorkflow = canLaunchForgotUsernameWorkflow,
                                canLaunchForgotPasswordWorkflow = canLaunchForgotPasswordWorkflow,
                                hasExtraSupportOptions = hasExtraSupportOptions,
                                isLiveOnMyChartCentral = isLiveOnMyChartCentral,
                                isMyChartCentral = isMyChartCentral,
                                onForgotEpicID = onForgotEpicID,
                                onForgotUsernameSelected = onForgotUsernameSelected,
                                onForgotPasswordSelected = onForgotPasswordSelected,
                                onExtraSupportSelected = onExtraSupportSelected,
                                onMyChartCentralSupportSelected = onMyChartCentralSupportSelected,
                                theme = theme,
                                modifier = with(SystemBarsUtils) {
                                    // Adds system bar insets on every side except the top. The
                                    // Scaffold padding is added after, so the content also clears
                                    // the top bar.
                                    Modifier.applySystemBars(top = false)
                                }.padding(paddingValues),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * These previews render only the content, so the dialog window setup and the slide animation don't
 * appear in them.
 */
@Preview(name = "Portrait", showBackground = true)
@Preview(
    name = "Landscape",
    device = Devices.AUTOMOTIVE_1024p,
    widthDp = 720,
    showBackground = true,
)
/**
 * Same content in night mode. The backgrounds here are fixed to white, so only the themed parts
 * change.
 */
@Preview(name = "Dark", showBackground = true, uiMode = Configuration.UI_MODE_NIGHT_YES)
@Composable
fun PreviewForgotLoginInformation() {
    // isLiveOnMyChartCentral = true with isMyChartCentral = false renders every section: the Epic
    // ID block, the second heading, both cards and the help button. Blank labels show the default
    // card text.
    ForgotLoginInformationContent(
        usernameLabel = "",
        passwordLabel = "",
        canLaunchForgotUsernameWorkflow = true,
        canLaunchForgotPasswordWorkflow = true,
        hasExtraSupportOptions = true,
        isLiveOnMyChartCentral = true,
        isMyChartCentral = false,
        onForgotEpicID = {},
        onForgotUsernameSelected = {},
        onForgotPasswordSelected = {},
        onExtraSupportSelected = {},
        onMyChartCentralSupportSelected = {},
        theme = PreviewTheme,
    )
}
