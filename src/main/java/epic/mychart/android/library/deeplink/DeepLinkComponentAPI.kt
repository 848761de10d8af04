package epic.mychart.android.library.deeplink

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.brivitra.patientengagement.authentication.passkey.PasskeyWebViewFragmentManager
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.Parameter
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.general.FeatureFlags

/**
 * The app's epichttp:// links: each opens the MyChart web page its host and path name, with its
 * query (which may name another organization whose data the page shows), for the signed-in user,
 * its passkey requests answered on the device (PasskeyWebViewFragmentManager, off in production);
 * before sign-in it waits in [DeepLinkManager].
 */
class DeepLinkComponentAPI : IDeepLinkComponentAPI {

    override fun getPendingDeepLink(): IDeepLink? = DeepLinkManager.pendingLink

    override fun getDeepLink(uri: Uri?): IDeepLink? =
        uri?.takeIf { it.scheme.equals("epichttp", true) && !it.host.isNullOrBlank() }?.let { MyChartDeepLink(it.toString()) }

    override fun tryOpenUrl(context: Context, url: String?): Boolean {
        // A null URL, or one that is not an accepted epichttp link, returns false and leaves the
        // URL to the caller.
        val link = url?.let { getDeepLink(Uri.parse(it)) } as MyChartDeepLink? ?: return false
        val userContext = FeatureFlags.getUserContext()
        // Before sign-in the link is stored as pending and counted as handled by returning true.
        if (userContext == null) {
            DeepLinkManager.pendDeepLink(context, link)
            return true
        }
        val args = MyChartWebArgs(userContext, FeatureFlags.getPatientContext(), link.destination, link.parameters)
        // The query parameters go into the web args and also, copied into an ArrayList, onto the
        // intent as a parcelable list extra.
        val intent = ComponentActivity.makeIntent(context,
            MyChartWebViewFragment.newInstance(args, PasskeyWebViewFragmentManager(), null, MyChartWebViewFragment.ButtonStyle.CLOSE))
            .putParcelableArrayListExtra(MyChartWebViewFragment.QUERY_PARAMETERS, ArrayList(link.parameters))
        // A non-Activity context has no task to start into, so the new activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return true
    }

    /** An epichttp:// link, e.g. epichttp://insurance/coveragecard?id=1. */
    class MyChartDeepLink(val url: String) : IDeepLink {
        private val linkOptions = ArrayList<DeepLinkOption>()

        /**
         * The options list starts empty and is returned live, so callers may add options to it.
         */
        override fun getOptions(): MutableCollection<DeepLinkOption> = linkOptions

        /** The MyChart page it opens: host and path, e.g. "insurance/coveragecard". */
        val destination: String
            get() = Uri.parse(url).let { (it.host.orEmpty() + it.path.orEmpty()).trim('/').lowercase() }

        /** The link's query, sent with the page request. */
        val parameters: List<Parameter>
            get() = Uri.parse(url).let { uri -> uri.queryParameterNames.map { Parameter(it, uri.getQueryParameter(it)) } }
    }
}
