/*
 * Decides what happens when a MyChart WebView navigates. The static getDestination sorts any URL
 * against the signed-in organization's site and allowed domains. An instance does the same in
 * classify, but against a host and domain list that the page sets on it, and it falls back to the
 * static path until setHost is called. shouldOverrideUrlLoading turns each Destination into a call
 * on the Client and decides whether the WebView loads the URL itself. Page start, page finish,
 * load errors and renderer loss go to the same Client until release cuts it off. Resource requests
 * are first offered to WebViewDeepCache.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.graphics.Bitmap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivitra.patientengagement.core.mychartweb.cache.WebViewDeepCache;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.web.MimeType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The WebView client of MyChart web pages, which sorts every URL into the {@link Destination}
 * that decides how it is opened.
 */
public class MyChartWebViewClient extends WebViewClient {

    /**
     * Compared with the lower-cased scheme, so epichttp matches in any case.
     */
    private static final String EPIC_HTTP_SCHEME = "epichttp";
    /**
     * Compared with the last path segment, ignoring case, so a path ending in /login matches too.
     */
    private static final String LOGIN_PAGE = "Login";
    /**
     * Only its presence in the query counts; an empty value still gives LoginRedirect.
     */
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
        // Null or blank URLs are errors; the URL is trimmed before parsing so that surrounding
        // spaces do not hide the scheme.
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
        // Every non-web scheme, such as tel: or mailto:, is handed to an app; whether that app is
        // this one decides the trust.
        if (!scheme.equals("http") && !scheme.equals("https")) {
            return isOpenedByThisApp(uri, context) ? Destination.TrustedExternalApp : Destination.ExternalApp;
        }
        String host = uri.getHost();
        if (host == null || host.isEmpty()) {
            return Destination.Error;
        }

        // With no current organization, both the site host and the allowed domains are null, so
        // every http(s) URL becomes DisallowedWebsite or DisallowedPdf.
        IPEPhonebookEntry organization = currentOrganization();
        String siteHost = organization == null ? null : Uri.parse(organization.getUrl()).getHost();
        return classifyWebUri(uri, host, siteHost, organization == null ? null : organization.getAllowedDomains(), false);
    }

    /**
     * Sorts an http(s) URI against the MyChart site's host and the allowed domains; extraAllowed
     * counts its host as allowed too.
     */
    private static Destination classifyWebUri(Uri uri, String host, String siteHost, Collection<?> allowedDomains, boolean extraAllowed) {
        // The site match is exact apart from case. Subdomains of the site are not on the site and
        // are allowed only through the allowed domains.
        boolean onSite = siteHost != null && siteHost.equalsIgnoreCase(host);
        boolean allowed = onSite || extraAllowed || isAllowedHost(host, allowedDomains);

        String path = uri.getPath();
        // PDFs are checked before the login page, so a PDF on the site is AllowedPdf and never a
        // login redirect. Only the path is checked, so a query such as ?f=a.pdf does not count.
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
        // The background web session's organization takes precedence over the signed-in one.
        OrganizationContext session = WebSessionManager.getCurrentUserContext();
        if (session == null) {
            session = ContextProvider.getInstance().getCurrentContext();
        }
        IPEOrganization organization = session == null ? null : session.getOrganization();
        // Only a phonebook entry carries the URL and the allowed domains, so any other
        // organization is treated as none.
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
            // Entries are trimmed, lower-cased and stripped of a leading "*." or ".". As a result,
            // *.example.org, .example.org and example.org all allow example.org and every
            // subdomain of it.
            String domain = entry.toString().trim().toLowerCase(Locale.ROOT);
            if (domain.startsWith("*.")) {
                domain = domain.substring(2);
            } else if (domain.startsWith(".")) {
                domain = domain.substring(1);
            }
            // The dot before the domain matters: with domain example.org, the host a.example.org
            // matches but badexample.org does not. An entry that was only "*." or "." becomes
            // empty and is skipped.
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
        // Only the activity that would open the link directly counts. When several apps could open
        // it, the resolved activity is the system chooser, whose package is not this app's, so the
        // link is not trusted.
        ResolveInfo target = context.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, uri), 0);
        return target != null && target.activityInfo != null
                && context.getPackageName().equals(target.activityInfo.packageName);
    }

    // ---- a client of one page (MyChartWebViewFragment)

    /** What the page's navigations are reported to. */
    public interface Client {
        /** True when the URI was taken care of and must not load. */
        boolean shouldOverrideUri(Uri uri, boolean isRedirect);

        void openPdf(Uri uri, String mimeType);

        void handleEpicHttpUri(Uri uri);

        void launchExternalApp(Uri uri, boolean isTrusted);

        void onLoginRedirect();

        void onLoginRedirectAbandon();

        void onLoadError();

        void onDisallowedUri(Uri uri, GetLoginTokenResponse loginTokenResponse);

        /** Whether a URI outside the allowed domains may load anyway. */
        boolean isAllowedUri(Uri uri);

        void onPageLoadStart();

        void onPageFinished(String url);

        /** A URI left the WebView for another app while the WebView had no page. */
        void onExternalUriHandled(Uri uri);

        void onRenderProcessGone(WebView view);

        /** A navigation inside the page was stopped and reported instead of loaded. */
        void onExternalNavigation(String url);

        /** Whether every navigation inside the page is stopped and reported. */
        boolean shouldInterceptNavigation();
    }

    /** Whether pages on hosts that are not allowed load in the WebView too. */
    public boolean allowExternalNavigation;

    /**
     * Set to null by release; every callback checks it or copies it to a local first.
     */
    private Client client;
    /**
     * Set by the page through setHost; until then classify uses the session's organization.
     */
    private String host;
    private final List<String> allowedDomains = new ArrayList<>();

    public MyChartWebViewClient(Client client) {
        this.client = client;
    }

    /** The host of the page's MyChart site; null until a page sets it. */
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Replaces the whole list; null entries are dropped and the rest are stored as their toString
     * text.
     */
    public void setAllowedDomains(List<?> domains) {
        allowedDomains.clear();
        if (domains != null) {
            for (Object domain : domains) {
                if (domain != null) {
                    allowedDomains.add(domain.toString());
                }
            }
        }
    }

    /** The MyChart site's host and the allowed domains. */
    public Set<String> getAllowedHosts() {
        // Insertion order keeps the site host first, and a domain equal to the host appears only
        // once.
        Set<String> hosts = new LinkedHashSet<>();
        if (host != null) {
            hosts.add(host);
        }
        hosts.addAll(allowedDomains);
        return hosts;
    }

    /** Stops reporting to the client. */
    public void release() {
        client = null;
    }

    /**
     * Sorts the URI against this page's site host and allowed domains, or, before the page has a
     * host, against the current session's organization. The client may allow further hosts.
     */
    public Destination classify(Uri uri, Context context) {
        if (uri == null) {
            return Destination.Error;
        }
        String uriHost = uri.getHost();
        String scheme = uri.getScheme();
        boolean web = scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
        // Non-web or hostless URIs do not depend on the page's host, so the static sorting is used
        // as it is.
        if (!web || uriHost == null || uriHost.isEmpty()) {
            return getDestination(uri.toString(), context);
        }
        // The client is asked only about web URIs with a host; a released client allows nothing
        // extra.
        boolean extraAllowed = client != null && client.isAllowedUri(uri);
        if (host == null) {
            Destination destination = getDestination(uri.toString(), context);
            // Before a host is set, a URI the client allows is lifted from a disallowed kind to
            // the matching allowed one; login and site results stay as they are.
            if (extraAllowed && destination == Destination.DisallowedWebsite) {
                return Destination.OtherAllowedWebsite;
            }
            return extraAllowed && destination == Destination.DisallowedPdf ? Destination.AllowedPdf : destination;
        }
        // Once a host is set, only this page's host and domains count, not the session's
        // organization.
        return classifyWebUri(uri, uriHost, host, allowedDomains, extraAllowed);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Client current = client;
        // Subframe navigations, and all navigations after release, are left to the WebView.
        if (current == null || !request.isForMainFrame()) {
            return false;
        }
        Uri uri = request.getUrl();
        // The client gets the first say; true ends handling here and the URL does not load.
        if (current.shouldOverrideUri(uri, request.isRedirect())) {
            return true;
        }
        // Captured before any hand-off; a WebView that has never loaded a page has no URL.
        boolean noPage = view.getUrl() == null;
        switch (classify(uri, view.getContext())) {
            case MyChartWebsite:
            case OtherAllowedWebsite:
                // When the client intercepts every navigation, even pages on the site are reported
                // instead of loaded.
                if (current.shouldInterceptNavigation()) {
                    current.onExternalNavigation(uri.toString());
                    return true;
                }
                return false;
            case DisallowedWebsite:
                // allowExternalNavigation lets other hosts load in place instead of being
                // reported.
                if (allowExternalNavigation) {
                    return false;
                }
                // No login token is passed from here.
                current.onDisallowedUri(uri, null);
                return true;
            case EpicHttp:
                current.handleEpicHttpUri(uri);
                return true;
            case AllowedPdf:
                current.openPdf(uri, MimeType.PDF.getRawValue());
                return true;
            case DisallowedPdf:
            case ExternalApp:
                current.launchExternalApp(uri, false);
                // break, unlike the other cases, leads to the noPage check, so only hand-offs to
                // another app are reported as handled externally. A disallowed PDF takes this path
                // as an untrusted link.
                break;
            case TrustedExternalApp:
                current.launchExternalApp(uri, true);
                break;
            case LoginRedirect:
                current.onLoginRedirect();
                return true;
            case LoginRedirectAbandonCurrent:
                current.onLoginRedirectAbandon();
                return true;
            default:
                current.onLoadError();
                return true;
        }
        // Reported so the client can act on a WebView that still shows nothing after the URI left
        // for another app.
        if (noPage) {
            current.onExternalUriHandled(uri);
        }
        // A URI that went to another app never loads in the WebView.
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (client != null) {
            client.onPageLoadStart();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Null URLs are not reported.
        if (client != null && url != null) {
            client.onPageFinished(url);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Failures of images, scripts and other subresources are not reported; only the main
        // document's failure reaches the client.
        if (client != null && request.isForMainFrame()) {
            client.onLoadError();
        }
    }

    /** Static files of the MyChart site come from the deep cache when it holds them. */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Called on a WebView background thread for every request; a null from the cache lets the
        // WebView fetch the resource normally.
        WebResourceResponse cached = WebViewDeepCache.overrideWebViewRequest(request, false);
        return cached != null ? cached : super.shouldInterceptRequest(view, request);
    }

    /** The page's renderer died: the client closes the page; the app goes on. */
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        if (client != null) {
            client.onRenderProcessGone(view);
        }
        // True is returned even after release, when no client is left to close the page.
        return true;
    }
}
