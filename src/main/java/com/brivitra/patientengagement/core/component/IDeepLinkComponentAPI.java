package com.brivitra.patientengagement.core.component;

import android.content.Context;

import android.net.Uri;

import com.brivitra.patientengagement.core.deeplink.IDeepLink;

/**
 * Component API of the deep-link manager.
 */
public interface IDeepLinkComponentAPI extends IComponentAPI {

    /** The deep link waiting to open once the user is signed in, or null. */
    IDeepLink getPendingDeepLink();

    /** The in-app link for an epichttp:// URI, or null when it is not one. */
    IDeepLink getDeepLink(Uri uri);

    /**
     * Opens the in-app feature an epichttp:// URL links to.
     *
     * @return false when the URL is not a deep link the app can open
     */
    boolean tryOpenUrl(Context context, String url);
}
