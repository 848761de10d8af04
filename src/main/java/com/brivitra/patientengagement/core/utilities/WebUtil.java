/*
 * Static helpers for URLs: reading a host, building the public site's address, opening pages in a
 * browser, logging loads, checking connectivity, and deciding whether a link leaves the app's
 * sites. isExternalUrl ties these to the session. It combines the caller's allowed hosts with the
 * current organization's server and allowed domains, read from ContextProvider, and uses getDomain
 * to cut full URLs in that list down to hosts.
 */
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
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.OrganizationContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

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
        // Uri.parse finds a host only when there is an authority, so "a.example.org/x" without a
        // scheme gives null.
        String host = Uri.parse(url.trim()).getHost();
        return host == null || host.isEmpty() ? null : host;
    }

    /** Whether the device has a network connection that reaches the internet. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // With no active network the capabilities come back null and the answer is false.
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** Logs the page about to load, without its query, which may carry tokens. */
    public static void recordUri(Uri uri) {
        if (uri != null) {
            // A missing host prints as "null"; the fragment is left out as well as the query.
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
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK, or
        // startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The catch covers ActivityNotFoundException when no installed app can show the page.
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

    /**
     * Whether a web URL leads outside the app's sites: its host is neither one of the allowed
     * hosts (or a subdomain of one) nor a host of the signed-in organization (its server and its
     * allowed domains). URLs that are not http(s) are not web pages and are never external.
     */
    public static boolean isExternalUrl(String url, Collection<?> allowedHosts) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url.trim());
        String scheme = uri.getScheme();
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            return false;
        }
        String host = uri.getHost();
        if (host == null || host.isEmpty()) {
            // An http(s) URL without a host cannot be matched against any allowed host, so it
            // counts as external.
            return true;
        }
        List<Object> internalHosts = new ArrayList<>();
        if (allowedHosts != null) {
            internalHosts.addAll(allowedHosts);
        }
        OrganizationContext context = ContextProvider.get().getCurrentContext();
        if (context != null && context.getOrganization() instanceof IPEPhonebookEntry) {
            IPEPhonebookEntry organization = (IPEPhonebookEntry) context.getOrganization();
            // getDomain may give null here; the loop below skips null entries.
            internalHosts.add(getDomain(organization.getUrl()));
            if (organization.getAllowedDomains() != null) {
                internalHosts.addAll(organization.getAllowedDomains());
            }
        }
        for (Object allowed : internalHosts) {
            if (allowed == null) {
                continue;
            }
            // Entries may be any objects and are compared by toString. One containing :// is cut
            // to its host first, while a bare entry must be a plain host to match.
            String allowedHost = allowed.toString().trim();
            if (allowedHost.contains("://")) {
                allowedHost = getDomain(allowedHost);
            }
            if (allowedHost != null && !allowedHost.isEmpty()
                    && (host.equalsIgnoreCase(allowedHost) || host.toLowerCase().endsWith("." + allowedHost.toLowerCase()))) {
                return false;
            }
        }
        return true;
    }
}
