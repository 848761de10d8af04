/*
 * Reads the linked organizations from one preference string holding a JSON object of org ID to
 * name, and clears them by removing that preference; getMap after unlinkMap gives null.
 */
package epic.mychart.android.library.externalaccounts.shared.supportclasses;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import epic.mychart.android.library.externalaccounts.shared.models.LinkedOrganizationMap;
import epic.mychart.android.library.utilities.PreferenceStore;

/**
 * The stored map of linked organizations, a JSON object of org ID to name in PreferenceStore.
 */
public final class LinkedOrganizationStorage {

    private static final String KEY_MAP = "epic.mychart.android.library.externalaccounts#LINKED_ORGANIZATIONS";

    private LinkedOrganizationStorage() {
    }

    /** The linked organizations, or null when none are linked or the stored map cannot be read. */
    public static LinkedOrganizationMap getMap() {
        String json = PreferenceStore.getString(KEY_MAP);
        // Absent and unparsable data both give null; a stored empty object gives an empty map, not
        // null.
        if (json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            // A fresh map, so the read-only map built from it is shared with no other code; it
            // keeps the order keys() yields.
            Map<String, String> organizations = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String orgId = keys.next();
                // optString turns a non-string value into its text instead of failing.
                organizations.put(orgId, object.optString(orgId));
            }
            return new LinkedOrganizationMap(organizations);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Unlinks every organization. */
    public static void unlinkMap() {
        PreferenceStore.remove(KEY_MAP);
    }
}
