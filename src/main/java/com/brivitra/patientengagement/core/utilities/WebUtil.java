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
