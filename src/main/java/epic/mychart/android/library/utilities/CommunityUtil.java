/*
 * Answers questions about the organizations the signed-in user's account is linked with, using the
 * allowed hosts that the current user object carries. It also builds the screen for managing that
 * linked account. Each method gives false or null when FeatureFlags has no current user or, where
 * one is needed, WebServer has no current server.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brivitra.patientengagement.authentication.login.models.MyChartUser;
import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.Locale;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.general.FeatureFlags;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * The community of organizations the signed-in user's account is linked with.
 */
public final class CommunityUtil {

    private CommunityUtil() {
    }

    /**
     * Whether the URL is on one of the hosts the signed-in user's pages may load from (the user's
     * organization and the organizations linked with it), or a subdomain of one. False with
     * nobody signed in.
     */
    public static boolean isCommunityUrl(String url) {
        MyChartUser user = FeatureFlags.getCurrentUser();
        // Uri.parse gives a null host for text such as a relative path, and such text is treated
        // as outside the community.
        String host = url == null ? null : Uri.parse(url).getHost();
        if (user == null || host == null) {
            return false;
        }
        for (String allowed : user.getAllowedHosts()) {
            // The host must match exactly, ignoring case, or be a subdomain. With b.org allowed,
            // x.b.org matches but xb.org does not, because of the leading dot.
            if (host.equalsIgnoreCase(allowed) || host.toLowerCase().endsWith("." + allowed.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the signed-in user's account is linked with other organizations: their pages may
     * load from a host that is neither the current server's nor one of its allowed domains.
     */
    public static boolean isLinked() {
        MyChartUser user = FeatureFlags.getCurrentUser();
        WebServer server = WebServer.current;
        if (user == null || server == null) {
            return false;
        }
        // When the server URL has no host, ownHost is null and no host equals it, so only the
        // allowed domains are left out.
        String ownHost = Uri.parse(server.getUrl()).getHost();
        for (String host : user.getAllowedHosts()) {
            // One host that is neither the server's own nor among its allowed domains is enough to
            // count as linked.
            if (!host.equalsIgnoreCase(ownHost) && !server.getAllowedDomains().contains(host)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the signed-in user may manage their linked account here: the current server offers the H2G actions to them. */
    public static boolean canManageAccount() {
        return WebServer.current != null && FeatureFlags.getCurrentUser() != null
                && WebServer.current.isFeatureAvailable(SupportedFeature.H2G_ACTIONS);
    }

    /**
     * The screen of the MyChart page for updateContext (its name in lower case is the page's
     * destination, e.g. "managemyaccount"), for the signed-in user. Null when they cannot manage
     * their account or are not signed in.
     */
    public static Intent makeManageAccountIntent(Context context, IH2GManageMyAccountComponentAPI.CommunityUpdateContext updateContext) {
        UserContext userContext = FeatureFlags.getUserContext();
        // Without a user context or the H2G actions the result is null, so callers must check for
        // it.
        if (userContext == null || !canManageAccount()) {
            return null;
        }
        // Locale.ROOT keeps the lower-casing the same whatever the device locale. No patient or
        // encounter is passed.
        MyChartWebArgs args = new MyChartWebArgs(userContext, null, null, updateContext.name().toLowerCase(Locale.ROOT));
        // The web view fragment is wrapped in ComponentActivity and shows a close button.
        return ComponentActivity.makeIntent(context, MyChartWebViewFragment.newInstance(args, null, null, MyChartWebViewFragment.ButtonStyle.CLOSE));
    }
}
