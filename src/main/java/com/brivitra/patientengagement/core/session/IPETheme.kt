/*
 * Names the branded colours a theme can supply and declares how a theme hands them out. The one
 * required lookup returns an ARGB int. The Compose overload wraps that same int in a Compose Color
 * by calling the lookup with a null context, so every implementation must cope with a null
 * context. The image URL and the to-do switch have defaults of null and false, which a theme
 * overrides only when it has them.
 */
package com.brivitra.patientengagement.core.session

import android.content.Context
import androidx.compose.ui.graphics.Color

/**
 * The branded colours of an organization, as ARGB integers for views and as [Color] for Compose.
 */
interface IPETheme {

    /**
     * UNKNOWN is not a real colour; the override editor leaves it out of its list of editable
     * colours.
     */
    enum class BrandedColor {
        UNKNOWN,
        PERSON_COLOR_1, PERSON_COLOR_2, PERSON_COLOR_3, PERSON_COLOR_4, PERSON_COLOR_5, PERSON_COLOR_6, PERSON_COLOR_7,
        PERSON_TEXT_COLOR_1, PERSON_TEXT_COLOR_2, PERSON_TEXT_COLOR_3, PERSON_TEXT_COLOR_4, PERSON_TEXT_COLOR_5,
        PERSON_TEXT_COLOR_6, PERSON_TEXT_COLOR_7,
        BACKGROUND_COLOR, BAR_BUTTON_COLOR, BAR_TEXT_COLOR, BAR_TINT_COLOR, STATUS_BAR_TINT_COLOR,
        HEADER_BACKGROUND_COLOR, HEADER_TEXT_COLOR, LEGACY_HEADER_BACKGROUND_COLOR, TINT_COLOR, LINK_COLOR,
        LOGIN_BUTTON_COLOR, LOGIN_BUTTON_TEXT_COLOR, SIGNUP_BUTTON_COLOR, SIGNUP_BUTTON_TEXT_COLOR,
        POSITIVE_BUTTON_COLOR, POSITIVE_BUTTON_TEXT_COLOR, NEGATIVE_BUTTON_COLOR, NEGATIVE_BUTTON_TEXT_COLOR,
        NEUTRAL_BUTTON_COLOR, NEUTRAL_BUTTON_TEXT_COLOR, INCONCLUSIVE_BUTTON_COLOR,
        POSITIVE_BACKGROUND_COLOR, POSITIVE_SEMANTIC_COLOR, POSITIVE_TEXT_COLOR,
        NEGATIVE_BACKGROUND_COLOR, NEGATIVE_SEMANTIC_COLOR, NEGATIVE_TEXT_COLOR,
        INFORMATIONAL_BACKGROUND_COLOR, WARNING_BACKGROUND_COLOR, TAB_BAR_SELECTED_ITEM_COLOR,
        UNREAD_INDICATOR_COLOR, UNREAD_INDICATOR_DOT_COLOR
    }

    /** The ARGB colour for [color]. */
    fun getBrandedColor(context: Context?, color: BrandedColor): Int

    /** The URL of the theme's background image, or null when it has none. */
    fun getBackgroundImageUrl(): String? = null

    /** Whether to-do screens show in plain colours instead of this theme's. */
    fun shouldTurnOffToDoTheme(context: Context?): Boolean = false

    /** The same colour for Compose. */
    fun getBrandedColor(color: BrandedColor): Color = Color(getBrandedColor(null, color))
}
