package com.brivitra.patientengagement.core.mychartweb;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The answer to GetLoginToken: the one-time URL that logs the user in to the MyChart site and,
 * for single sign-on, the form fields to POST to it. JSON:
 * {"loginUrl": "...", "ssoPostData": {"name": "value", ...}}.
 */
public class GetLoginTokenResponse {

    private String loginUrl;
    private Map<String, String> ssoPostData;

    public String getLoginUrl() {
        return loginUrl;
    }

    /** Whether the login URL must be POSTed the single sign-on form fields instead of loaded. */
    public boolean hasSsoPostData() {
        return ssoPostData != null && !ssoPostData.isEmpty();
    }

    /** The single sign-on form fields as a form body (name=value&amp;...), or "" when there are none. */
    public String getUriEncodedSsoPostData() {
        if (ssoPostData == null) {
            return "";
        }
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> field : ssoPostData.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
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
}
