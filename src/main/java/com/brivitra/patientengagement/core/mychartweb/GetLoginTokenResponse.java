/*
 * Holds the fields the GetLoginToken reply is read into, with no setters; the getters add null
 * handling. A caller checks hasSsoPostData to choose between loading loginUrl and posting it the
 * form body from getUriEncodedSsoPostData.
 */
package com.brivitra.patientengagement.core.mychartweb;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The answer to GetLoginToken: the one-time URL that logs the user in to the MyChart site and,
 * for single sign-on, the form fields to POST to it. JSON:
 * {"loginUrl": "...", "ssoPostData": {"name": "value", ...}}. For an in-app page it also tells
 * whether the site still needs a login ("requiresLogin"), the organization whose site it is
 * ("organizationInfo"), whether that organization lets the app follow its redirects
 * ("redirectAllowed") and the other domains the page may use ("allowedDomains").
 */
public class GetLoginTokenResponse {

    private String loginUrl;
    private Map<String, String> ssoPostData;

    public String getLoginUrl() {
        return loginUrl;
    }

    /** Whether the login URL must be POSTed the single sign-on form fields instead of loaded. */
    public boolean hasSsoPostData() {
        // An empty map counts as no form fields, the same as null.
        return ssoPostData != null && !ssoPostData.isEmpty();
    }

    /** The single sign-on form fields as a form body (name=value&amp;...), or "" when there are none. */
    public String getUriEncodedSsoPostData() {
        if (ssoPostData == null) {
            return "";
        }
        StringBuilder body = new StringBuilder();
        try {
            // Fields follow the map's iteration order, joined by &.
            for (Map.Entry<String, String> field : ssoPostData.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                // Form encoding: for example, {"a b": "c&d"} gives "a+b=c%26d", and a null value
                // for "a b" gives "a+b=" with nothing after the equals sign.
                body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=');
                if (field.getValue() != null) {
                    body.append(URLEncoder.encode(field.getValue(), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
        return body.toString();
    }

    // ---- in-app page (MyChartWebViewFragment)

    private boolean requiresLogin;
    private PEOrganizationInfo organizationInfo;
    private boolean redirectAllowed;
    /**
     * May stay null when the reply omits the field; the getter hides that.
     */
    private List<String> allowedDomains;

    /** Whether the site still needs the user to log in before the page shows. */
    public boolean requiresLogin() {
        // Defaults to false unless the reply sets it.
        return requiresLogin;
    }

    /** The organization whose site the URL is on; null when the server does not say. */
    public PEOrganizationInfo getOrganizationInfo() {
        return organizationInfo;
    }

    public boolean isRedirectAllowed() {
        return redirectAllowed;
    }

    /** The other domains the page may navigate within; empty when there are none. */
    public List<String> getAllowedDomains() {
        // A fresh empty list when the field is absent, otherwise the held list, so edits to a
        // returned held list change this response.
        return allowedDomains == null ? new ArrayList<>() : allowedDomains;
    }
}
