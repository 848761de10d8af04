/*
 * Two levels of button emphasis, primary and secondary, for callers to choose.
 */
package com.brivitra.patientengagement.core.ui.buttons

/** A filled (primary) or outlined (secondary) button. */
enum class ButtonPriority {
    PRIMARY,
    SECONDARY
}
