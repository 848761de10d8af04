/*
 * Implements the home-page component interface. It offers a visibility check based on the user's
 * organization, and two requests sent as local broadcasts with the action strings below. Any
 * receiver in this process registered for those actions reacts to them.
 */
package epic.mychart.android.library.homepage

import android.content.Context
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import epic.mychart.android.library.prelogin.WebServer

/**
 * The home page is the main screen: it listens for [ACTION_REFRESH_HOME_PAGE] and
 * [ACTION_SHOW_HOME_PAGE_OVERLAY] (local broadcasts).
 */
class HomePageComponentAPI : IHomePageComponentAPI {

    /**
     * True only when the organization is a WebServer with the home page enabled. A null user, a
     * null organization or any other organization type gives false.
     */
    override fun shouldShowHomePage(context: Context, userContext: UserContext?): Boolean =
        (userContext?.organization as? WebServer)?.isHomePageEnabled == true

    override fun refreshHomePage(context: Context) = BroadcastManager.sendLocalBroadcast(context, ACTION_REFRESH_HOME_PAGE)

    override fun showHomePageOverlay(context: Context) = BroadcastManager.sendLocalBroadcast(context, ACTION_SHOW_HOME_PAGE_OVERLAY)

    companion object {
        // These exact strings are the only link between sender and receivers; a receiver must
        // register for the same constant.
        const val ACTION_REFRESH_HOME_PAGE = "epic.mychart.android.library.homepage.ACTION_REFRESH_HOME_PAGE"
        const val ACTION_SHOW_HOME_PAGE_OVERLAY = "epic.mychart.android.library.homepage.ACTION_SHOW_HOME_PAGE_OVERLAY"
    }
}
