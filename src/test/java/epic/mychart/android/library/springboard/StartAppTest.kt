/*
 * Runs the app's launcher under Robolectric against a local server and checks what the user sees.
 * The first test pages the login pager through each favourite organization and waits for a known
 * line on each card. It then draws the whole window into a bitmap, writes it as a PNG, and prints
 * the screen text when the start property is set. The second test signs in with a password and
 * feeds the intent the login started back into the same controller to read the main screen. Each
 * test ends with logOut, which also stops the server.
 */
package epic.mychart.android.library.springboard

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.viewpager2.widget.ViewPager2
import com.brivitra.patientengagement.authentication.login.fragments.LoginFragment
import com.brivitra.patientengagement.stubs.StandInServer
import epic.mychart.android.library.general.FeatureFlags
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport.idleUntil
import epic.mychart.android.library.springboard.StartTestSupport.launch
import epic.mychart.android.library.springboard.StartTestSupport.logIn
import epic.mychart.android.library.springboard.StartTestSupport.logOut
import epic.mychart.android.library.springboard.StartTestSupport.text
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): the launcher against the stand-in server, through the custom server and
 * demo mode settings. Each login card is saved as target/start-cardN.png; -Dstart=true prints them.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    /**
     * Port 0 lets the server take any free port, and JUnit builds a new instance per test method,
     * so each test gets its own server.
     */
    private val server = StandInServer.start(0)

    @After
    fun stop() {
        // Runs after every test, passed or failed, so the next test starts from a fresh launcher
        // and a stopped server.
        logOut(server)
    }

    @Test
    fun startShowsThePhonebooksOrganizationsAsCards() {
        val activity = launch(server).get()
        val login = activity.supportFragmentManager.fragments.single() as LoginFragment
        // Three favourites are expected because launch turns demo mode on; assertTrue fails the
        // test if the count never reaches three.
        assertTrue(idleUntil { login.loginLiveModel.favoriteOrgs.size == 3 })
        // The phonebook must have come from its cache rather than a fresh fetch.
        assertTrue(PhonebookTestSupport.load(activity).fromCache)
        val pager = login.requireView() as ViewPager2
        // One expected line per card, in pager order; the card is captured only after its line is
        // on screen, so the picture shows the settled card.
        val labels = listOf("Scheduled maintenance on Sunday from 1 to 3 AM.", "Lakeside ID", "One login for all your organizations.")
        login.loginLiveModel.favoriteOrgs.forEachIndexed { index, org ->
            pager.setCurrentItem(index, false)
            val root = activity.window.decorView
            assertTrue(idleUntil { labels[index] in text(root) })
            // The bitmap takes the decor view's size; native graphics mode is what makes draw
            // produce real pixels.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // Cards are numbered from 1, so the first is written as start-card1.png, relative to
            // the working directory.
            val png = File("target/start-card${index + 1}.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // Only whether the property is set is checked, not its value.
            if (System.getProperty("start") != null) {
                println("== Login card ${index + 1} of ${pager.adapter!!.itemCount}: ${org.phonebookEntry.organizationName} ($png) ==")
                println(text(root).joinToString("\n"))
            }
        }
    }

    @Test
    fun passwordLoginFromTheLauncherReachesTheMainScreen() {
        val controller = launch(server)
        val next = logIn(controller, "nriley", "river-pass-1")
        // The login must start DeepLinkMainActivity again, which newIntent then delivers to the
        // running activity.
        assertEquals(DeepLinkMainActivity::class.java.name, next?.component?.className)
        controller.newIntent(next)
        val text = text(controller.get().window.decorView)
        // The whole screen text is the failure message, so a mismatch shows what was actually on
        // screen.
        assertTrue(text.toString(), "Signed in as Nora Riley" in text && "Patient: Nora Riley" in text)
    }
}
