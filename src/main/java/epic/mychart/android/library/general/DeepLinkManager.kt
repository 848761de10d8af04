/*
 * Opens deep-link URLs through the deep-link component looked up from ComponentAPIProvider, and
 * holds a link that must wait until the user signs in. A link pended here takes precedence over
 * the component's own pending link. Pending a push-notification link also records its notification
 * and account as the most recent context.
 */
package epic.mychart.android.library.general

import android.content.Context
import android.net.Uri
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI
import com.brivitra.patientengagement.core.deeplink.DeepLinkContext
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import epic.mychart.android.library.api.enums.WPAPIDeepLinkExecuteResult
import epic.mychart.android.library.deeplink.DeepLinkFactory

/**
 * Runs epichttp:// deep links through the app's deep-link component, and keeps the deep link
 * waiting for the user to sign in.
 */
object DeepLinkManager {

    /** The link pended here; the deep-link component hands it out as its pending link. */
    @Volatile
    var pendingLink: IDeepLink? = null
        private set

    /** Where the most recently pended deep link came from; null when that is not known. */
    @Volatile
    var mostRecentContext: DeepLinkContext? = null
        private set

    /**
     * Looked up anew on every read; null when the provider has no deep-link component.
     */
    private val api: IDeepLinkComponentAPI?
        get() = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI::class.java)

    @JvmStatic
    fun execute(context: Context?, url: String?): WPAPIDeepLinkExecuteResult {
        // Read once so the null check and the call use the same component.
        val api = api
        if (api == null || context == null) {
            return WPAPIDeepLinkExecuteResult.ExecuteFailed
        }
        // A false from the component means it could not open the URL, which is reported as an
        // unknown feature rather than a failure.
        return if (api.tryOpenUrl(context, url)) WPAPIDeepLinkExecuteResult.ExecuteSuccess else WPAPIDeepLinkExecuteResult.UnknownFeature
    }

    /** The deep link waiting for sign-in: the one pended here, else the deep-link component's; or null. */
    @JvmStatic
    fun getPendingDeepLink(): IDeepLink? = pendingLink ?: api?.pendingDeepLink

    @JvmStatic
    fun hasPendingDeepLink(): Boolean = getPendingDeepLink() != null

    /** Keeps the link until the user has signed in, and records where it came from. */
    @JvmStatic
    fun pendDeepLink(context: Context?, link: IDeepLink?) {
        pendingLink = link
        // Any other link, or null, clears the context; pending null also clears the pending link.
        mostRecentContext = (link as? DeepLinkFactory.PushNotificationDeepLink)
            ?.let { DeepLinkContext.PushNotification(it.notificationId, it.accountId) }
    }

    /** Whether the signed-in session may open the deep link URL. */
    @JvmStatic
    fun checkAccess(url: String?, session: FeatureFlags?): AccessResult = when {
        // Sign-in is checked first, so a signed-out user gets NOT_AUTHENTICATED even for an
        // unknown URL; a blank URL never reaches Uri.parse.
        session == null || FeatureFlags.getCurrentUser() == null -> AccessResult.NOT_AUTHENTICATED
        url.isNullOrBlank() || api?.getDeepLink(Uri.parse(url)) == null -> AccessResult.UNKNOWN_FEATURE
        else -> AccessResult.ACCESS_ALLOWED
    }
}
