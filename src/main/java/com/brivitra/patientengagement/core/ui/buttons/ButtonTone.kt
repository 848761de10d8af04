/*
 * Three colour choices for a button: positive, neutral or caller-supplied.
 */
package com.brivitra.patientengagement.core.ui.buttons

/** The colouring of a button: positive (the brand's accent), neutral, or colours given by the caller. */
enum class ButtonTone {
    POSITIVE,
    NEUTRAL,
    CUSTOM
}
