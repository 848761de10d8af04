package com.brivitra.patientengagement.core.utilities;

import android.net.Uri;

/**
 * Helpers for web addresses.
 */
public final class WebUtil {

    private WebUtil() {
    }

    /** The host of the URL ("https://a.example.org/x" gives "a.example.org"), or null when it has none. */
    public static String getDomain(String url) {
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        String host = Uri.parse(url.trim()).getHost();
        return host == null || host.isEmpty() ? null : host;
    }
}
