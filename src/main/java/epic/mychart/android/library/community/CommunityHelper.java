/*
 * Opens pages for the user's linked account through one shared instance. openLink sends a link
 * either to the in-app web screen, limited to the current user's allowed hosts, or to any app that
 * can view the address. openSettings opens the account management screen when CommunityUtil
 * returns an intent for it. openLink always starts from the application context, so it always adds
 * the new-task flag; openSettings adds it only when the given context is not an activity.
 */
package epic.mychart.android.library.community;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;

import java.util.ArrayList;

import epic.mychart.android.library.customactivities.TitledWebViewActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.FeatureFlags;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.TextUtil;

/**
 * Opens the pages of the signed-in user's linked (community) account.
 */
public final class CommunityHelper {

    private static final CommunityHelper INSTANCE = new CommunityHelper();

    private CommunityHelper() {
    }

    public static CommunityHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Opens a link of the linked-account pages: a page on one of the user's community hosts in the
     * in-app browser, any other address in the device's browser. Nothing happens for an empty
     * link, before the app has started, or when nothing can open the address.
     */
    public void openLink(String ref) {
        Context context = MyChartManager.applicationContext;
        // The application context is null until the app has started, and an empty link has nothing
        // to open; both cases return quietly.
        if (context == null || TextUtil.isNullOrEmpty(ref)) {
            return;
        }
        // For example, a link on one of the community hosts opens in the titled web screen along
        // with a copy of the allowed hosts, while any other address becomes an ACTION_VIEW intent
        // for the device.
        Intent intent = CommunityUtil.isCommunityUrl(ref)
                ? TitledWebViewActivity.createIntent(context, ref, new ArrayList<>(FeatureFlags.getCurrentUser().getAllowedHosts()))
                : new Intent(Intent.ACTION_VIEW, Uri.parse(ref));
        // The application context is not an activity, and Android needs the new-task flag to start
        // an activity from such a context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // resolveActivity returns null when no installed app handles the intent; calling
        // startActivity then would throw ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    /** Opens the page where the user manages their linked account; nothing happens when they may not. */
    public static void openSettings(Context context) {
        Intent intent = CommunityUtil.makeManageAccountIntent(context, IH2GManageMyAccountComponentAPI.CommunityUpdateContext.MANAGEMYACCOUNT);
        // A null intent means the user may not manage the account, so nothing opens.
        if (intent == null) {
            return;
        }
        // An activity can start the new screen in its own task; any other context needs the
        // new-task flag.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
