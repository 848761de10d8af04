/*
 * Names the outside sources of readings. ExternalSourceKeys builds storage keys from these
 * constant names.
 */
package epic.mychart.android.library.trackmyhealth.enums;

/** An outside source of health readings that the app can link and sync from. */
public enum FlowsheetReadingExternalSource {
    HEALTH_CONNECT,
    BLUETOOTH_LOW_ENERGY
}
