package epic.mychart.android.library.utilities;

import android.net.Uri;

import com.brivitra.patientengagement.authentication.login.models.MyChartUser;

import epic.mychart.android.library.general.FeatureFlags;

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
        String host = url == null ? null : Uri.parse(url).getHost();
        if (user == null || host == null) {
            return false;
        }
        for (String allowed : user.getAllowedHosts()) {
            if (host.equalsIgnoreCase(allowed) || host.toLowerCase().endsWith("." + allowed.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}
