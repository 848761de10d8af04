/*
 * Builds the extra header fields fresh on every call from the default locale and the current
 * organization. Callers such as file downloads therefore get the values in force at that moment
 * and may change the returned map freely.
 */
package com.brivitra.patientengagement.core.mychartweb;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.OrganizationContext;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The extra HTTP header fields sent with MyChart requests: the app's language, and the website
 * name of the organization signed in to, as the app's web service calls send them.
 */
public final class HttpHeaderFieldsManager {

    /**
     * Package-private so other classes of this package can refer to the same field names.
     */
    static final String LOCALE_HEADER = "X-Epic-Locale";
    static final String WEBSITE_NAME_HEADER = "X-Epic-WebsiteName";

    private static final HttpHeaderFieldsManager INSTANCE = new HttpHeaderFieldsManager();

    private HttpHeaderFieldsManager() {
    }

    public static HttpHeaderFieldsManager getInstance() {
        return INSTANCE;
    }

    /** A new map of the header fields as they stand now; the website name only while an organization is signed in to. */
    public Map<String, String> getHeaders() {
        // Insertion-ordered, so the locale field always comes first.
        Map<String, String> headers = new LinkedHashMap<>();
        // A BCP 47 tag, for example "en-US" for US English.
        headers.put(LOCALE_HEADER, Locale.getDefault().toLanguageTag());
        OrganizationContext context = ContextProvider.getInstance().getCurrentContext();
        IPEOrganization organization = context == null ? null : context.getOrganization();
        String websiteName = organization == null ? null : organization.getWebsiteName();
        if (websiteName != null && !websiteName.isEmpty()) {
            headers.put(WEBSITE_NAME_HEADER, websiteName);
        }
        return headers;
    }
}
