package com.brivitra.patientengagement.core.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.brivitra.patientengagement.core.R;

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

    /** Whether the device has a network connection that reaches the internet. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** Logs the page about to load, without its query, which may carry tokens. */
    public static void recordUri(Uri uri) {
        if (uri != null) {
            Log.i("WebUtil", "Loading " + uri.getScheme() + "://" + uri.getHost() + uri.getPath());
        }
    }

    /**
     * The base URL of the public web pages for a build of the app: the configured site
     * (wp_public_web_base_url) with the build number as its first path segment.
     */
    public static String getBaseUrl(Context context, String buildNumber) {
        return Uri.parse(context.getString(R.string.wp_public_web_base_url)).buildUpon()
                .appendPath(buildNumber.trim())
                .build()
                .toString();
    }

    /** Opens the page at path below base in the device's browser; a toast tells when there is none. */
    public static void openUrl(Context context, String base, String path) {
        Uri.Builder builder = Uri.parse(base).buildUpon();
        for (String segment : Uri.parse(path).getPathSegments()) {
            builder.appendPath(segment);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(context, R.string.wp_generic_missingapplicationbrowser, Toast.LENGTH_LONG).show();
        }
    }

    /** Opens the URL in the device's browser; a toast tells when there is none. */
    public static void openUrlInBrowser(Activity activity, String url) {
        if (activity == null || url == null) {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ex) {
            Toast.makeText(activity, R.string.wp_generic_missingapplicationbrowser, Toast.LENGTH_LONG).show();
        }
    }
}
