/*
 * Builds one storage key per external source by adding the enum constant's name to a fixed prefix.
 */
package epic.mychart.android.library.trackmyhealth.supportclasses;

import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource;

/** The PreferenceStore keys under which a linked external source of readings is recorded. */
public final class ExternalSourceKeys {

    private static final String PREFIX = "epic.mychart.android.library.trackmyhealth#EXTERNAL_SOURCE_";

    private ExternalSourceKeys() {
    }

    /**
     * Renaming a constant changes its key, so a link recorded under the old name would no longer
     * be found.
     */
    public static String getKey(FlowsheetReadingExternalSource source) {
        return PREFIX + source.name();
    }
}
