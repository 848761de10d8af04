/*
 * Groups the button type enum; the private constructor keeps the class from being instantiated.
 */
package com.brivitra.patientengagement.core.ui.buttons

/** The app's buttons. */
class CoreButton private constructor() {
    /** A button drawn as a button, or as a text link. */
    enum class ButtonType {
        STANDARD,
        LINK
    }
}
