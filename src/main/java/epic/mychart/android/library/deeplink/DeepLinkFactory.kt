/*
 * Marks a deep link with the push notification and account it was opened from, while the wrapper
 * keeps the wrapped link's options. Rewrapping a wrapped link swaps its details instead of
 * nesting: a link wrapped with details d1 and then d2 holds the plain link and d2.
 */
package epic.mychart.android.library.deeplink

import com.brivitra.patientengagement.authentication.models.PushNotificationDetails
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.IDeepLink

/**
 * Builds deep links.
 */
object DeepLinkFactory {

    /** The link, marked as opened from the push notification with these details. */
    @JvmStatic
    fun withPushNotificationDetails(link: IDeepLink, details: PushNotificationDetails): IDeepLink =
        PushNotificationDeepLink((link as? PushNotificationDeepLink)?.link ?: link, details.notificationId, details.accountId)

    /** A deep link that came from a push notification. */
    class PushNotificationDeepLink(
        val link: IDeepLink,
        val notificationId: String?,
        val accountId: String?
    ) : IDeepLink {
        // Delegates to the inner link, so the wrapper never changes where the link leads.
        override fun getOptions(): MutableCollection<DeepLinkOption>? = link.options
    }
}
