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
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.brivitra.patientengagement.authentication.login.fragments.LoginFragment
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

/** The app as its user starts it: the launcher against the stand-in server, and what is on screen. */
object StartTestSupport {
    /** The activities the app created since the launch, destroyed at logOut (a Compose screen left running keeps the next tests' Compose from idling). */
    private val created = LinkedHashSet<Activity>()
    private val tracker = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, state: Bundle?) { created += activity }
        override fun onActivityDestroyed(activity: Activity) { created -= activity }
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
    }

    /** Points the custom server setting at the server, turns demo mode on (its organizations become favourites) and starts the launcher. */
    fun launch(server: StandInServer): ActivityController<DeepLinkMainActivity> {
        val context: Context = PhonebookTestSupport.useCustomServer(server)
        PreferenceStore.putBoolean(MyChartManager.sPrefKeyDemoMode, true)
        CredentialProviderStandIn.install(context)
        (context.applicationContext as Application).run { unregisterActivityLifecycleCallbacks(tracker); registerActivityLifecycleCallbacks(tracker) }
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        return Robolectric.buildActivity(DeepLinkMainActivity::class.java, intent).setup()
    }

    /** The login card shown first (North River Health), once the cards are built and its login configuration has loaded. */
    fun firstCard(controller: ActivityController<DeepLinkMainActivity>) = card(controller, "North River Health") { it.loginMethods.isNotEmpty() }

    /** The login card of the organization named, paged to in the launcher, once [loaded] holds for it. */
    fun card(controller: ActivityController<DeepLinkMainActivity>, name: String, loaded: (OrganizationCardUiState) -> Boolean): OrganizationCardViewModel {
        val login = controller.get().supportFragmentManager.fragments.single() as LoginFragment
        assertTrue(idleUntil { login.loginLiveModel.favoriteOrgs.any { it.phonebookEntry.organizationName == name } })
        (login.requireView() as ViewPager2).setCurrentItem(login.loginLiveModel.favoriteOrgs.indexOfFirst { it.phonebookEntry.organizationName == name }, false)
        var card: OrganizationCardViewModel? = null
        assertTrue(idleUntil {
            card = login.childFragmentManager.fragments.map { ViewModelProvider(it)[OrganizationCardViewModel::class.java] }
                .find { it.uiState.value.orgName == name && loaded(it.uiState.value) }
            card != null
        })
        return card!!
    }

    /** Signs in on the card (the first one by default) with the username and password, as the user types them; the activity the login started, if any. */
    fun logIn(controller: ActivityController<DeepLinkMainActivity>, username: String, password: String, card: OrganizationCardViewModel = firstCard(controller)): Intent? {
        card.setUsername(username, card.uiState.value.loginMode)
        card.onContinueButtonSelected(controller.get(), controller.get().supportFragmentManager)
        assertTrue(idleUntil { !card.uiState.value.usernameServiceLoading })
        card.setPassword(password)
        card.onCredentialLoginSelected(controller.get())
        var next: Intent? = null
        idleUntil { shadowOf(controller.get().application).nextStartedActivity?.also { next = it } != null }
        return next
    }

    /** Signs out as the main screen's logout does (the web session and idle timer end with it), and stops the server. */
    fun logOut(server: StandInServer) {
        getApplicationComponentAPI()?.logout(ApplicationProvider.getApplicationContext()) {}
        created.toList().forEach { InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(it) }
        created.clear()
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()
    }

    /** The text on screen, views and Compose nodes alike. */
    fun text(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewRootForTest -> semanticsText(view.semanticsOwner.unmergedRootSemanticsNode)
        view is EditText -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString())
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { text(view.getChildAt(it)) }
        else -> emptyList()
    }.filter { it.isNotBlank() }

    /** Taps the Compose element on screen that shows [label] (the innermost clickable one). */
    fun click(view: View, label: String) {
        fun find(v: View): SemanticsNode? = when (v) {
            is ViewRootForTest -> clickable(v.semanticsOwner.unmergedRootSemanticsNode, label)
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        var node: SemanticsNode? = null
        assertTrue(label, idleUntil { node = find(view); node != null })
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun clickable(node: SemanticsNode, label: String): SemanticsNode? =
        node.children.firstNotNullOfOrNull { clickable(it, label) } ?: node.takeIf { SemanticsActions.OnClick in node.config && label in semanticsText(node) }

    private fun semanticsText(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) + node.children.flatMap { semanticsText(it) }
}
