package com.brivitra.patientengagement.core.mychartweb;

/**
 * The answer to GetMyChartUrl: a URL that opens the destination directly in the user's current
 * MyChart session. JSON: {"url": "..."}.
 */
public class GetMyChartUrlResponse {

    private String url;

    public String getUrl() {
        return url;
    }
}
