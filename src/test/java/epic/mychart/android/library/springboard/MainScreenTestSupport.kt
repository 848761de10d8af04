/*
 * Brings a test to the signed-in main screen and opens the screen behind one of its buttons. open
 * signs in from the start screen, optionally types into a field found by its hint, then calls
 * press. press clicks the button, takes the intent that was started and builds the target activity
 * from it once the caller's hook has run. views flattens a view tree for these lookups, and shows
 * waits on the screen's text.
 */
package epic.mychart.android.library.springboard

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.brivitra.patientengagement.stubs.StandInServer
import epic.mychart.android.library.general.FeatureFlags
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport.idleUntil
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The main screen as a signed-in user reaches it, and the screens its buttons open. */
object MainScreenTestSupport {
    /** Signs in as nriley from the launcher, types [id] into the field hinted [field] and presses [button]; the screen it opened, shown after [pressed] ran. */
    fun <T : Activity> open(server: StandInServer, activity: Class<T>, button: String, field: String? = null, id: String = "", pressed: () -> Unit = {}): ActivityController<T> {
        FeatureFlags.setCurrentUser(null) // a test before may have left someone signed in
        val main = StartTestSupport.launch(server)
        main.newIntent(StartTestSupport.logIn(main, "nriley", "river-pass-1"))
        val root = main.get().window.decorView
        // single() requires exactly one EditText with the hint [field]; no match or several fail
        // here.
        field?.let { hint -> views(root).filterIsInstance<EditText>().single { it.hint == hint }.setText(id) }
        return press(main.get(), button, activity, pressed)
    }

    /** Presses the button labelled [button] on [screen]; the screen it opened, shown after [pressed] ran. */
    fun <T : Activity> press(screen: Activity, button: String, activity: Class<T>, pressed: () -> Unit = {}): ActivityController<T> {
        // Searches the whole view tree; single() requires exactly one Button whose text is exactly
        // [button].
        views(screen.window.decorView).filterIsInstance<Button>().single { it.text == button }.performClick()
        // nextStartedActivity removes the intent from the shadow's queue, so each press consumes
        // one started intent.
        val next: Intent? = shadowOf(screen).nextStartedActivity
        assertNotNull("$button opened nothing", next)
        // [pressed] runs after the intent is captured but before the new activity is created, so
        // it can stage state the new screen reads when it starts.
        pressed()
        return Robolectric.buildActivity(activity, next).setup()
    }

    /** Waits until [text] shows in the activity. */
    fun shows(activity: Activity, vararg text: String) =
        idleUntil { StartTestSupport.text(activity.window.decorView).containsAll(text.toList()) }

    /**
     * Depth-first: each view comes before its children, and children keep their index order.
     */
    fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
}
