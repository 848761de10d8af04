/*
 * Keeps two kinds of state apart: one linked flag per external source in PreferenceStore, and the
 * sync switch, last sync time and organization in a private SharedPreferences file. Every instance
 * opens the same file, so each sees the others' writes.
 */
package epic.mychart.android.library.externalaccounts.shared.healthdata;

import android.content.Context;
import android.content.SharedPreferences;

import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource;
import epic.mychart.android.library.trackmyhealth.supportclasses.ExternalSourceKeys;
import epic.mychart.android.library.utilities.PreferenceStore;

/**
 * Which external source of health readings is linked (recorded in PreferenceStore under
 * {@link ExternalSourceKeys}), and the state of syncing its readings to the server.
 */
public class HealthDataStore {

    private static final String FILE = "epic.mychart.android.library.healthdata";
    private static final String KEY_SYNCING = "syncing";
    private static final String KEY_LAST_SYNC = "lastSync";
    private static final String KEY_ORGANIZATION = "organization";

    private final SharedPreferences syncState;

    public HealthDataStore(Context context) {
        syncState = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** @return The linked source, or null when none is linked. */
    public FlowsheetReadingExternalSource getConnectedSource() {
        for (FlowsheetReadingExternalSource source : FlowsheetReadingExternalSource.values()) {
            // Sources are tried in enum order, so when several flags are set the first declared
            // wins.
            if (PreferenceStore.getBoolean(ExternalSourceKeys.getKey(source))) {
                return source;
            }
        }
        return null;
    }

    /** Stops syncing readings: no more syncs run and the last sync time is forgotten. */
    public void stopSyncing() {
        // The organization is kept, so hasDataForOrganization still answers true for it after
        // syncing stops.
        syncState.edit().putBoolean(KEY_SYNCING, false).remove(KEY_LAST_SYNC).apply();
    }

    /** Syncs readings to the organization's server from now on. */
    public void startSyncing(String orgId) {
        // Replaces the organization and leaves any last sync time in place.
        syncState.edit().putBoolean(KEY_SYNCING, true).putString(KEY_ORGANIZATION, orgId).apply();
    }

    /** Whether readings were synced, or are set to sync, to the organization. */
    public boolean hasDataForOrganization(String orgId) {
        String syncedOrgId = syncState.getString(KEY_ORGANIZATION, null);
        // Case-insensitive, e.g. "ABC" against a stored "abc" gives true; a null orgId or nothing
        // stored gives false.
        return orgId != null && orgId.equalsIgnoreCase(syncedOrgId);
    }

    /** Forgets the linked sources and all sync state. */
    public void deleteAll() {
        for (FlowsheetReadingExternalSource source : FlowsheetReadingExternalSource.values()) {
            PreferenceStore.remove(ExternalSourceKeys.getKey(source));
        }
        // clear() empties the whole sync file; apply() changes memory at once and writes to disk
        // in the background.
        syncState.edit().clear().apply();
    }
}
