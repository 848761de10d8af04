/*
 * Stores the identifier of the one linked device for each reading source as a preference string,
 * and rebuilds the link from it on read; linking again for the same source overwrites the stored
 * identifier.
 */
package epic.mychart.android.library.externalaccounts.shared.supportclasses

import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource
import epic.mychart.android.library.utilities.PreferenceStore

/**
 * The external sources of readings linked to this app, one linked device per source, kept in
 * [PreferenceStore].
 */
internal object ExternalAccountSupport {

    /** The link of one source: the identifier of its linked device. */
    class AccountInfo(val source: FlowsheetReadingExternalSource, val linkedDeviceIdentifier: String) {
        /**
         * The match is exact and case-sensitive, and a null identifier never counts as linked.
         */
        fun hasLinkedDevice(identifier: String?): Boolean = identifier != null && identifier == linkedDeviceIdentifier
    }

    /**
     * The key depends on the enum constant's name, so renaming a source loses access to its stored
     * link.
     */
    private fun key(source: FlowsheetReadingExternalSource) = "wp_key_external_account_linked_device#" + source.name

    /** The link of [source], or null when no device is linked for it. */
    fun getAccountInfo(source: FlowsheetReadingExternalSource): AccountInfo? =
        PreferenceStore.getString(key(source))?.let { AccountInfo(source, it) }

    /** Links the device with [identifier] for [source], replacing the device linked before. */
    fun linkDevice(source: FlowsheetReadingExternalSource, identifier: String) {
        PreferenceStore.putString(key(source), identifier)
    }
}
