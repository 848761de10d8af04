package epic.mychart.android.library.springboard

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.brivitra.patientengagement.authentication.login.fragments.LoginFragment
import com.brivitra.patientengagement.authentication.login.models.OrganizationCardViewModel
import com.brivitra.patientengagement.stubs.StandInServer
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.general.FeatureFlags
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport
import epic.mychart.android.library.utilities.PreferenceStore
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): the launcher against the stand-in server, through the custom server and
 * demo mode settings. Each login card is saved as target/start-cardN.png; -Dstart=true prints them.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    private val server = StandInServer.start(0)

    @After
    fun stop() {
        server.stop()
        FeatureFlags.setCurrentUser(null)
    }

    private fun idleUntil(done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return done()
    }

    private fun launch(): ActivityController<DeepLinkMainActivity> {
        val context: Context = PhonebookTestSupport.useCustomServer(server)
        PreferenceStore.putBoolean(MyChartManager.sPrefKeyDemoMode, true)
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        return Robolectric.buildActivity(DeepLinkMainActivity::class.java, intent).setup()
    }

    private fun text(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewRootForTest -> semanticsText(view.semanticsOwner.unmergedRootSemanticsNode)
        view is EditText -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString())
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { text(view.getChildAt(it)) }
        else -> emptyList()
    }.filter { it.isNotBlank() }

    private fun semanticsText(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) + node.children.flatMap { semanticsText(it) }

    @Test
    fun startShowsThePhonebooksOrganizationsAsCards() {
        val activity = launch().get()
        val login = activity.supportFragmentManager.fragments.single() as LoginFragment
        assertTrue(idleUntil { login.loginLiveModel.favoriteOrgs.size == 2 })
        val pager = login.requireView() as ViewPager2
        val labels = listOf("RiverChart username", "Lakeside ID")
        login.loginLiveModel.favoriteOrgs.forEachIndexed { index, org ->
            pager.setCurrentItem(index, false)
            val root = activity.window.decorView
            assertTrue(idleUntil { labels[index] in text(root) })
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File("target/start-card${index + 1}.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            if (System.getProperty("start") != null) {
                println("== Login card ${index + 1} of ${pager.adapter!!.itemCount}: ${org.phonebookEntry.organizationName} ($png) ==")
                println(text(root).joinToString("\n"))
            }
        }
    }

    @Test
    fun passwordLoginFromTheLauncherReachesTheMainScreen() {
        val controller = launch()
        val login = controller.get().supportFragmentManager.fragments.single() as LoginFragment
        assertTrue(idleUntil { login.childFragmentManager.fragments.isNotEmpty() })
        val card = ViewModelProvider(login.childFragmentManager.fragments.first())[OrganizationCardViewModel::class.java]
        card.setUsername("nriley", card.uiState.value.loginMode)
        card.onContinueButtonSelected(controller.get(), controller.get().supportFragmentManager)
        assertTrue(idleUntil { !card.uiState.value.usernameServiceLoading })
        card.setPassword("river-pass-1")
        card.onCredentialLoginSelected(controller.get())
        var next: Intent? = null
        idleUntil { shadowOf(controller.get().application).nextStartedActivity?.also { next = it } != null }
        assertEquals(DeepLinkMainActivity::class.java.name, next?.component?.className)
        controller.newIntent(next)
        val text = text(controller.get().window.decorView)
        assertTrue(text.toString(), "Signed in as Nora Riley" in text && "Patient: Nora Riley" in text)
    }
}
