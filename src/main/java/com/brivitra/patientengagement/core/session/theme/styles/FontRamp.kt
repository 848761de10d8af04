package com.brivitra.patientengagement.core.session.theme.styles

/**
 * The steps of the app's type ramp. A theme turns a step into a text style (see
 * BrandedTheme.getTextStyle).
 */
enum class FontRamp {
    /** Screen and section headings. */
    H1,

    /** Running text. */
    Body,

    /** Secondary text, such as field labels and hints. */
    Subtle,

    /** Text that opens something when tapped. */
    Link
}
