package epic.mychart.android.library.trackmyhealth.enums

/**
 * Where readings of a flowsheet come from when not entered by hand.
 */
enum class FlowsheetReadingExternalSource {
    BLUETOOTH_LOW_ENERGY
}
