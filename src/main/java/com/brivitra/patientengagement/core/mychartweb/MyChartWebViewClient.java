package com.brivitra.patientengagement.core.mychartweb;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebViewClient;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.OrganizationContext;

import java.util.Collection;
import java.util.Locale;

/**
 * The WebView client of MyChart web pages, which sorts every URL into the {@link Destination}
 * that decides how it is opened.
 */
public class MyChartWebViewClient extends WebViewClient {

    private static final String EPIC_HTTP_SCHEME = "epichttp";
    private static final String LOGIN_PAGE = "Login";
    private static final String POST_LOGIN_MODE = "postloginmode";

    /** Where a URL leads. */
    public enum Destination {
        /** A page of the organization's MyChart site. */
        MyChartWebsite,
        /** A page of another host the organization allows. */
        OtherAllowedWebsite,
        /** A page of any other host. */
        DisallowedWebsite,
        /** A PDF on the MyChart site or an allowed host. */
        AllowedPdf,
        /** A PDF on any other host. */
        DisallowedPdf,
        /** A link another app opens. */
        ExternalApp,
        /** A link this app itself opens. */
        TrustedExternalApp,
        /** Not a URL that can be opened. */
        Error,
        /** An in-app link (epichttp://). */
        EpicHttp,
        /** The MyChart login page, which returns to the page in postloginmode after login. */
        LoginRedirect,
        /** The MyChart login page with no page to return to: the current page is given up. */
        LoginRedirectAbandonCurrent
    }

    /**
     * Sorts the URL against the MyChart site and allowed hosts of the current session: the
     * organization of the background web session, else the one signed in to. The MyChart site is
     * the host of the organization's URL; allowed hosts are its allowed domains and their
     * subdomains. The context, when given, tells links this app opens itself from other apps'.
     */
    public static Destination getDestination(String url, Context context) {
        if (url == null || url.trim().isEmpty()) {
            return Destination.Error;
        }
        Uri uri = Uri.parse(url.trim());
        String scheme = uri.getScheme();
        if (scheme == null) {
            return Destination.Error;
        }
        scheme = scheme.toLowerCase(Locale.ROOT);
        if (scheme.equals(EPIC_HTTP_SCHEME)) {
            return Destination.EpicHttp;
        }
        if (!scheme.equals("http") && !scheme.equals("https")) {
            return isOpenedByThisApp(uri, context) ? Destination.TrustedExternalApp : Destination.ExternalApp;
        }
        String host = uri.getHost();
        if (host == null || host.isEmpty()) {
            return Destination.Error;
        }

        IPEPhonebookEntry organization = currentOrganization();
        String siteHost = organization == null ? null : Uri.parse(organization.getUrl()).getHost();
        boolean onSite = siteHost != null && siteHost.equalsIgnoreCase(host);
        boolean allowed = onSite || (organization != null && isAllowedHost(host, organization.getAllowedDomains()));

        String path = uri.getPath();
        if (path != null && path.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
            return allowed ? Destination.AllowedPdf : Destination.DisallowedPdf;
        }
        if (onSite) {
            if (LOGIN_PAGE.equalsIgnoreCase(uri.getLastPathSegment())) {
                return uri.getQueryParameter(POST_LOGIN_MODE) != null
                        ? Destination.LoginRedirect
                        : Destination.LoginRedirectAbandonCurrent;
            }
            return Destination.MyChartWebsite;
        }
        return allowed ? Destination.OtherAllowedWebsite : Destination.DisallowedWebsite;
    }

    private static IPEPhonebookEntry currentOrganization() {
        OrganizationContext session = WebSessionManager.getCurrentUserContext();
        if (session == null) {
            session = ContextProvider.getInstance().getCurrentContext();
        }
        IPEOrganization organization = session == null ? null : session.getOrganization();
        return organization instanceof IPEPhonebookEntry ? (IPEPhonebookEntry) organization : null;
    }

    private static boolean isAllowedHost(String host, Collection<?> allowedDomains) {
        if (allowedDomains == null) {
            return false;
        }
        String lowerHost = host.toLowerCase(Locale.ROOT);
        for (Object entry : allowedDomains) {
            if (entry == null) {
                continue;
            }
            String domain = entry.toString().trim().toLowerCase(Locale.ROOT);
            if (domain.startsWith("*.")) {
                domain = domain.substring(2);
            } else if (domain.startsWith(".")) {
                domain = domain.substring(1);
            }
            if (!domain.isEmpty() && (lowerHost.equals(domain) || lowerHost.endsWith("." + domain))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isOpenedByThisApp(Uri uri, Context context) {
        if (context == null) {
            return false;
        }
        ResolveInfo target = context.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, uri), 0);
        return target != null && target.activityInfo != null
                && context.getPackageName().equals(target.activityInfo.packageName);
    }
}
