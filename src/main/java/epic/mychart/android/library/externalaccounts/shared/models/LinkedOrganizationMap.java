/*
 * Holds a read-only set of linked organizations keyed by org ID and answers whether a given org ID
 * is among them, matching IDs without regard to case.
 */
package epic.mychart.android.library.externalaccounts.shared.models;

import java.util.Collections;
import java.util.Map;

/**
 * The organizations linked to this app for external health data: org ID to organization name.
 */
public class LinkedOrganizationMap {

    private final Map<String, String> organizations;

    public LinkedOrganizationMap(Map<String, String> organizations) {
        this.organizations = Collections.unmodifiableMap(organizations);
    }

    /** Whether the org ID is linked (org IDs match ignoring case). */
    public boolean containsOrganization(String orgId) {
        if (orgId == null) {
            return false;
        }
        // Keys keep the case they were stored with, so a lookup scans them all; "ABC" finds a
        // stored "abc".
        for (String linkedOrgId : organizations.keySet()) {
            if (linkedOrgId.equalsIgnoreCase(orgId)) {
                return true;
            }
        }
        return false;
    }
}
