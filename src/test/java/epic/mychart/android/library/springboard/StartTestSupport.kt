/*
 * Drives the app as a user does. launch configures the custom server and demo mode and builds the
 * launcher. card and cardView find an organization's login card in the pager and its fragment, and
 * logIn types into the card's fields, taps its buttons and returns the activity the login started.
 * text and click read and tap the screen by walking both classic views and Compose semantics
 * trees. A lifecycle tracker records every activity created after launch, so logOut can destroy
 * them all, reset awaitCompose, drain the main looper and stop the server; launch comes first and
 * logOut last in each test.
 */
package epic.mychart.android.library.springboard

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.fragments.LoginFragment
import com.brivitra.patientengagement.authentication.login.models.LoginMode
import com.brivitra.patientengagement.authentication.login.models.OrganizationCardViewModel.OrganizationCardUiState
import com.brivitra.patientengagement.authentication.login.models.OrganizationCardViewModel
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI
import com.brivitra.patientengagement.stubs.StandInServer
import com.brivitra.patientengagement.stubs.device.CredentialProviderStandIn
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport.idleUntil
import epic.mychart.android.library.utilities.PreferenceStore
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** The app as its user starts it: the launcher against the stand-in server, and what is on screen. */
object StartTestSupport {
    /** The activities the app created since the launch, destroyed at logOut (a Compose screen left running keeps the next tests' Compose from idling). */
    private val created = LinkedHashSet<Activity>()
    /**
     * Registered on the application in launch; only creation and destruction matter here, so the
     * other callbacks do nothing.
     */
    private val tracker = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, state: Bundle?) { created += activity }
        // Activities already destroyed leave the set, so logOut does not destroy them a second
        // time.
        override fun onActivityDestroyed(activity: Activity) { created -= activity }
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
    }

    /** Points the custom server setting at the server, turns demo mode on (its organizations become favourites) and starts the launcher. */
    fun launch(server: StandInServer): ActivityController<DeepLinkMainActivity> {
        // useCustomServer returns the context whose settings now point at the server. The demo
        // mode preference is written before the activity is built, so the launcher's first load
        // already sees it.
        val context: Context = PhonebookTestSupport.useCustomServer(server)
        PreferenceStore.putBoolean(MyChartManager.sPrefKeyDemoMode, true)
        CredentialProviderStandIn.install(context)
        (context.applicationContext as Application).run { unregisterActivityLifecycleCallbacks(tracker); registerActivityLifecycleCallbacks(tracker) }
        // The package's launch intent, as the home screen would send it; setup then takes the
        // activity through create, start and resume.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        return Robolectric.buildActivity(DeepLinkMainActivity::class.java, intent).setup()
    }

    /** The login card shown first (North River Health), once the cards are built and its login configuration has loaded. */
    fun firstCard(controller: ActivityController<DeepLinkMainActivity>) = card(controller, "North River Health") { it.loginMethods.isNotEmpty() }

    /** The login card of the organization named, paged to in the launcher, once [loaded] holds for it. */
    fun card(controller: ActivityController<DeepLinkMainActivity>, name: String, loaded: (OrganizationCardUiState) -> Boolean): OrganizationCardViewModel {
        // The launcher hosts exactly one fragment, the login fragment; single fails the test
        // otherwise.
        val login = controller.get().supportFragmentManager.fragments.single() as LoginFragment
        // Waits until the named organization is among the favourites before its index is looked
        // up; without this wait, indexOfFirst could return -1.
        assertTrue(idleUntil { login.loginLiveModel.favoriteOrgs.any { it.phonebookEntry.organizationName == name } })
        (login.requireView() as ViewPager2).setCurrentItem(login.loginLiveModel.favoriteOrgs.indexOfFirst { it.phonebookEntry.organizationName == name }, false)
        var card: OrganizationCardViewModel? = null
        assertTrue(idleUntil {
            // Each child fragment is a card page with its own OrganizationCardViewModel, and
            // ViewModelProvider returns that fragment's existing one. The search repeats on every
            // idle step until a card has the name and also passes loaded, because a card can exist
            // before its state has loaded.
            card = login.childFragmentManager.fragments.map { ViewModelProvider(it)[OrganizationCardViewModel::class.java] }
                .find { it.uiState.value.orgName == name && loaded(it.uiState.value) }
            card != null
        })
        // Not null here, because assertTrue has already failed the test when no card matched.
        return card!!
    }

    /** The view that draws [card]. */
    fun cardView(controller: ActivityController<DeepLinkMainActivity>, card: OrganizationCardViewModel): View =
        (controller.get().supportFragmentManager.fragments.single() as LoginFragment).childFragmentManager.fragments
            .single { ViewModelProvider(it)[OrganizationCardViewModel::class.java] === card }.requireView()

    /** Lets the screens recompose: a Compose test rule's clock moves only when asked, so a test under one sets its waitForIdle here. */
    var awaitCompose: () -> Unit = {}

    /** Types [text] into the field on screen that autofills [hint] ("username" or "password"), once the screen's fades have ended. */
    fun type(view: View, hint: String, text: String): EditText {
        // One second of looper time lets the screen's fades end so the field is shown;
        // awaitCompose then lets Compose catch up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        awaitCompose()
        // Exactly one shown EditText must list the hint among its autofill hints; finding none or
        // several fails single.
        return MainScreenTestSupport.views(view).filterIsInstance<EditText>().single { it.isShown && hint in it.autofillHints.orEmpty() }.apply { setText(text) }
    }

    /** Signs in on the card (the first one by default) as the user does (see [enterLogin]); the activity the login started, if any. */
    fun logIn(controller: ActivityController<DeepLinkMainActivity>, username: String, password: String, card: OrganizationCardViewModel = firstCard(controller)): Intent? {
        enterLogin(controller, username, password, card)
        return nextStarted(controller.get().application)
    }

    /** The next activity the app starts that [wanted] accepts, passing over the others (null after fifteen seconds without one). */
    fun nextStarted(app: Application, wanted: (Intent) -> Boolean = { true }): Intent? {
        var next: Intent? = null
        // Each idle step takes one started intent off the application's queue, and intents that
        // wanted rejects are dropped for good. Once next is set, the condition stays true and no
        // more intents are taken.
        idleUntil { next != null || shadowOf(app).nextStartedActivity?.takeIf(wanted)?.also { next = it } != null }
        return next
    }

    /** Types the username, taps Continue where the card asks for it, types the password and taps Log in. */
    fun enterLogin(controller: ActivityController<DeepLinkMainActivity>, username: String, password: String, card: OrganizationCardViewModel) {
        // Uses the card's own fragment view, so fields on other pages of the pager are never
        // matched.
        val view = cardView(controller, card)
        type(view, "username", username)
        // In one-field mode the card first asks for the username alone. Continue starts a lookup,
        // and the password field appears only once that lookup has ended and the mode has changed.
        if (card.uiState.value.loginMode == LoginMode.OneField) {
            click(view, controller.get().getString(R.string.wp_core_generic_continue))
            assertTrue(idleUntil { !card.uiState.value.usernameServiceLoading && card.uiState.value.loginMode != LoginMode.OneField })
        }
        type(view, "password", password)
        click(view, controller.get().getString(R.string.wp_login_login_button))
    }

    /** Signs out as the main screen's logout does (the web session and idle timer end with it), and stops the server. */
    fun logOut(server: StandInServer) {
        // The safe call skips logout when no application component is available, and the cleanup
        // below still runs.
        getApplicationComponentAPI()?.logout(ApplicationProvider.getApplicationContext()) {}
        // A copy is iterated because each destroy removes the activity from created through the
        // tracker.
        created.toList().forEach { InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(it) }
        created.clear()
        // Reset so a Compose clock set by one test is never called in the next.
        awaitCompose = {}
        // Drains the main looper, so work posted by the logout and the destroys runs before the
        // server stops.
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()
    }

    /** The text on screen, views and Compose nodes alike. */
    fun text(view: View): List<String> = when {
        // A hidden view contributes nothing, children included.
        !view.isShown -> emptyList()
        // A Compose host is read from its unmerged semantics tree, so each text node counts on its
        // own.
        view is ViewRootForTest -> semanticsText(laidOut(view).semanticsOwner.unmergedRootSemanticsNode)
        // An empty field reports its hint instead; blank results are filtered out at the end.
        view is EditText -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString())
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { text(view.getChildAt(it)) }
        else -> emptyList()
    }.filter { it.isNotBlank() }

    /** Taps the Compose element on screen that shows [label] (the innermost clickable one). */
    fun click(view: View, label: String) {
        // Searches the views depth first and returns the first Compose host that holds a matching
        // clickable node.
        fun find(v: View): SemanticsNode? = when (v) {
            is ViewRootForTest -> clickable(laidOut(v).semanticsOwner.unmergedRootSemanticsNode, label)
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        var node: SemanticsNode? = null
        // The label is the failure message, and each try lets Compose recompose first.
        assertTrue(label, idleUntil { awaitCompose(); node = find(view); node != null })
        // Calls the node's click action directly instead of sending touches, then idles so the
        // effects of the click run.
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The Compose root once measured and laid out: Robolectric lays out no dialog window (ForgotLoginInformationScreen's) after its first pass. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun laidOut(root: ViewRootForTest) = root.apply { measureAndLayoutForTest() }

    /**
     * Children are searched before the node itself, so the innermost clickable node whose subtree
     * text contains the label wins; a clickable parent matches only when none of its children
     * does.
     */
    private fun clickable(node: SemanticsNode, label: String): SemanticsNode? =
        node.children.firstNotNullOfOrNull { clickable(it, label) } ?: node.takeIf { SemanticsActions.OnClick in node.config && label in semanticsText(node) }

    /**
     * Collects the plain texts, then the editable text if there is one, then the children's texts,
     * in tree order.
     */
    private fun semanticsText(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) + node.children.flatMap { semanticsText(it) }
}
