/*
 * Holds the fields a GetMyChartUrl reply is read into; the getters treat absent values as empty.
 */
package com.brivitra.patientengagement.core.mychartweb;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to GetMyChartUrl: a URL that opens the destination directly in the user's current
 * MyChart session. JSON: {"url": "..."}; an in-app page also reads "error" (a message when the
 * server could not give a URL) and "allowedDomains" (other domains the page may use).
 */
public class GetMyChartUrlResponse {

    private String url;

    public String getUrl() {
        return url;
    }

    // ---- in-app page (MyChartWebViewFragment)

    private String error;
    private List<String> allowedDomains;

    public boolean hasError() {
        // Both a missing and an empty message count as no error.
        return error != null && !error.isEmpty();
    }

    /** The other domains the page may navigate within; empty when there are none. */
    public List<String> getAllowedDomains() {
        // A fresh empty list when the field is absent, otherwise the held list.
        return allowedDomains == null ? new ArrayList<>() : allowedDomains;
    }
}
