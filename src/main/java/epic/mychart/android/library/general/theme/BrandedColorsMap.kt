/*
 * Resolves each theme branded color to up to three sources: an optional classic color resource, a
 * list of web CSS color keys, and a default color computed on demand. Callers find an entry for a
 * BrandedColor through getMapping. They then read brandedAppColorRes or webCSSColorKeys, or call
 * getDefaultColor with a Context and the active BrandedTheme. Most defaults are hex literals or
 * resource colors. Several are derived by asking the passed theme for another branded or text
 * color, so they depend on how that theme resolves the other color at call time.
 */
package epic.mychart.android.library.general.theme

import android.content.Context
import android.graphics.Color
import androidx.annotation.ColorRes
import com.brivitra.patientengagement.core.compat.getColorCompat
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.IPETheme.BrandedColor
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.utilities.color.ColorConverter
import epic.mychart.android.library.R

/**
 * Maps the branded colors from [IPETheme] to the classic branding color resources, the themed web CSS
 * color keys and a default color used when neither provides one.
 */
enum class BrandedColorsMap(private val brandedColor: BrandedColor,
                            @ColorRes val brandedAppColorRes: Int? = null,
                            cssKey: String? = null,
                            cssKeys: List<String>? = null,
                            private val defaultColorProvider: (Context, BrandedTheme) -> Int) {

    /**
     * UNKNOWN has a null brandedAppColorRes and an empty webCSSColorKeys, leaving its default
     * provider as its one source here; getMapping(BrandedColor.UNKNOWN) returns this entry rather
     * than null.
     */
    UNKNOWN(BrandedColor.UNKNOWN, defaultColorProvider = { context, _ ->
        context.resources.getColorCompat(R.color.wp_Black)
    }),

    /**
     * Each of the seven person colors has one CSS key, no classic resource and a matching resource
     * color as default; their numbers pair one to one with PERSON_TEXT_COLOR_1 to 7 below.
     */
    PERSON_COLOR_1(BrandedColor.PERSON_COLOR_1, cssKey = "WPColor-ProxyIndicator1", defaultColorProvider = { context, _ ->
        context.resources.getColorCompat(R.color.wp_default_person_color_1)
    }),

    PERSON_COLOR_2(BrandedColor.PERSON_COLOR_2, cssKey = "WPColor-ProxyIndicator2", defaultColorProvider = { context, _ ->
        context.resources.getColorCompat(R.color.wp_default_person_color_2)
    }),

    PERSON_COLOR_3(BrandedColor.PERSON_COLOR_3, cssKey = "WPColor-ProxyIndicator3", defaultColorProvider = { context, _ ->
        context.resources.getColorCompat(R.color.wp_default_person_color_3)
    }),

    PERSON_COLOR_4(BrandedColor.PERSON_COLOR_4, cssKey = "WPColor-ProxyIndicator4", defaultColorProvider = { context, _ ->
        context.resources.getColorCompat(R.color.wp_default_person_color_4)
    }),

    PERSON_COLOR_5(BrandedColor.PERSON_COLOR_5, cssKey = "WPColor-ProxyIndicator5", defaultColorProvider = { context, _ ->
        context.resources.getColorCompat(R.color.wp_default_person_color_5)
    }),

    PERSON_COLOR_6(BrandedColor.PERSON_COLOR_6, cssKey = "WPColor-ProxyIndicator6", defaultColorProvider = { context, _ ->
        context.resources.getColorCompat(R.color.wp_default_person_color_6)
    }),

    PERSON_COLOR_7(BrandedColor.PERSON_COLOR_7, cssKey = "WPColor-ProxyIndicator7", defaultColorProvider = { context, _ ->
        context.resources.getColorCompat(R.color.wp_default_person_color_7)
    }),

    /**
     * Person text colors have no literal default: each asks the theme for a text color against its
     * paired person color, e.g. PERSON_TEXT_COLOR_3 defaults to theme.getTextColor(PERSON_COLOR_3,
     * context), so the pairing must stay matched when entries are added.
     */
    PERSON_TEXT_COLOR_1(BrandedColor.PERSON_TEXT_COLOR_1, cssKey = "WPColor-ProxyTextIndicator1", defaultColorProvider = { context, theme ->
        theme.getTextColor(BrandedColor.PERSON_COLOR_1, context)
    }),

    PERSON_TEXT_COLOR_2(BrandedColor.PERSON_TEXT_COLOR_2, cssKey = "WPColor-ProxyTextIndicator2", defaultColorProvider = { context, theme ->
        theme.getTextColor(BrandedColor.PERSON_COLOR_2, context)
    }),

    PERSON_TEXT_COLOR_3(BrandedColor.PERSON_TEXT_COLOR_3, cssKey = "WPColor-ProxyTextIndicator3", defaultColorProvider = { context, theme ->
        theme.getTextColor(BrandedColor.PERSON_COLOR_3, context)
    }),

    PERSON_TEXT_COLOR_4(BrandedColor.PERSON_TEXT_COLOR_4, cssKey = "WPColor-ProxyTextIndicator4", defaultColorProvider = { context, theme ->
        theme.getTextColor(BrandedColor.PERSON_COLOR_4, context)
    }),

    PERSON_TEXT_COLOR_5(BrandedColor.PERSON_TEXT_COLOR_5, cssKey = "WPColor-ProxyTextIndicator5", defaultColorProvider = { context, theme ->
        theme.getTextColor(BrandedColor.PERSON_COLOR_5, context)
    }),

    PERSON_TEXT_COLOR_6(BrandedColor.PERSON_TEXT_COLOR_6, cssKey = "WPColor-ProxyTextIndicator6", defaultColorProvider = { context, theme ->
        theme.getTextColor(BrandedColor.PERSON_COLOR_6, context)
    }),

    PERSON_TEXT_COLOR_7(BrandedColor.PERSON_TEXT_COLOR_7, cssKey = "WPColor-ProxyTextIndicator7", defaultColorProvider = { context, theme ->
        theme.getTextColor(BrandedColor.PERSON_COLOR_7, context)
    }),

    /**
     * First entry with a classic resource; from here on most entries give a hex default, which
     * Color.parseColor re-parses on every getDefaultColor call.
     */
    BACKGROUND_COLOR(BrandedColor.BACKGROUND_COLOR, R.color.Branding_BackgroundColor, cssKey = "WPColor-ThemedFadedContainerBack", defaultColorProvider = { _, _ ->
        Color.parseColor("#edf3f9")
    }),

    /**
     * BAR_BUTTON_COLOR and BAR_TEXT_COLOR pass no CSS key, so their webCSSColorKeys is empty.
     */
    BAR_BUTTON_COLOR(BrandedColor.BAR_BUTTON_COLOR, R.color.Branding_BarButtonColor, defaultColorProvider = { context, _ ->
        context.resources.getColorCompat(R.color.wp_White)
    }),

    BAR_TEXT_COLOR(BrandedColor.BAR_TEXT_COLOR, R.color.Branding_BarTextColor, defaultColorProvider = { context, _ ->
        context.resources.getColorCompat(R.color.wp_White)
    }),

    /**
     * BAR_TINT_COLOR, TAB_BAR_SELECTED_ITEM_COLOR, TINT_COLOR and UNREAD_INDICATOR_COLOR share the
     * CSS key WPColor-BrandPrimary and the same hex default, but each has its own classic
     * resource.
     */
    BAR_TINT_COLOR(BrandedColor.BAR_TINT_COLOR, R.color.Branding_BarTintColor,cssKey = "WPColor-BrandPrimary", defaultColorProvider = { _, _ ->
        Color.parseColor("#246fb5")
    }),

    /**
     * Defaults to whatever the theme resolves for LEGACY_HEADER_BACKGROUND_COLOR; both entries use
     * the classic resource Branding_HeaderBackgroundColor but differ in CSS key.
     */
    HEADER_BACKGROUND_COLOR(BrandedColor.HEADER_BACKGROUND_COLOR, R.color.Branding_HeaderBackgroundColor, cssKey = "WPColor-BrandMobileBackground", defaultColorProvider = { context, theme ->
        theme.getBrandedColor(context, BrandedColor.LEGACY_HEADER_BACKGROUND_COLOR)
    }),

    LEGACY_HEADER_BACKGROUND_COLOR(BrandedColor.LEGACY_HEADER_BACKGROUND_COLOR, R.color.Branding_HeaderBackgroundColor, cssKey = "WPColor-BrandBackground", defaultColorProvider = { _, _ ->
        Color.parseColor("#246fb5")
    }),

    /**
     * Takes its default from the theme's H1 text style color, so it follows that style rather than
     * a literal.
     */
    HEADER_TEXT_COLOR(BrandedColor.HEADER_TEXT_COLOR, R.color.Branding_HeaderTextColor, defaultColorProvider = { _, theme ->
        theme.getTextStyle(FontRamp.H1).getColor(true)
    }),

    INCONCLUSIVE_BUTTON_COLOR(BrandedColor.INCONCLUSIVE_BUTTON_COLOR, R.color.Branding_InconclusiveButtonColor, cssKey = "WPColor-ActionButtonInconclusiveBack", defaultColorProvider = { _, _ ->
        Color.parseColor("#a67cde")
    }),

    INFORMATIONAL_BACKGROUND_COLOR(BrandedColor.INFORMATIONAL_BACKGROUND_COLOR, cssKey = "WPColor-InformationalWarningBack", defaultColorProvider = { _, _ ->
        Color.parseColor("#e0f1ff")
    }),

    /**
     * No cssKey is passed here, so webCSSColorKeys keeps both listed keys in their given order.
     */
    LINK_COLOR(BrandedColor.LINK_COLOR, R.color.Branding_LinkColor, cssKeys = listOf("WPColor-Link", "WPColor-BrandTertiary"), defaultColorProvider = { _, _ ->
        Color.parseColor("#00a1db")
    }),

    /**
     * Shares the CSS key WPColor-ActionButtonPositiveBack with POSITIVE_BUTTON_COLOR but has its
     * own classic resource and default.
     */
    LOGIN_BUTTON_COLOR(BrandedColor.LOGIN_BUTTON_COLOR, R.color.Branding_LoginButtonColor, cssKey = "WPColor-ActionButtonPositiveBack", defaultColorProvider = { _, _ ->
        Color.parseColor("#09aa71")
    }),

    LOGIN_BUTTON_TEXT_COLOR(BrandedColor.LOGIN_BUTTON_TEXT_COLOR, R.color.Branding_LoginButtonTextColor, defaultColorProvider = { context, _ ->
        context.resources.getColorCompat(R.color.wp_White)
    }),

    NEGATIVE_BACKGROUND_COLOR(BrandedColor.NEGATIVE_BACKGROUND_COLOR, cssKey = "WPColor-NegativeFaint", defaultColorProvider = { _, _ ->
        Color.parseColor("#ffe8e8")
    }),

    /**
     * The negative, neutral and positive button colors share the resource Branding_ButtonColor and
     * the first CSS key WPColor-Buttons, differing only in their second key; their text colors
     * share Branding_ButtonTextColor.
     */
    NEGATIVE_BUTTON_COLOR(BrandedColor.NEGATIVE_BUTTON_COLOR, R.color.Branding_ButtonColor, cssKeys = listOf("WPColor-Buttons", "WPColor-ActionButtonNegativeBack"), defaultColorProvider = { _, _ ->
        Color.parseColor("#246fb5")
    }),

    NEGATIVE_BUTTON_TEXT_COLOR(BrandedColor.NEGATIVE_BUTTON_TEXT_COLOR, R.color.Branding_ButtonTextColor, defaultColorProvider = { context, _ ->
        context.resources.getColorCompat(R.color.wp_White)
    }),

    NEGATIVE_TEXT_COLOR(BrandedColor.NEGATIVE_TEXT_COLOR, cssKey = "WPColor-NegativeBright", defaultColorProvider = { _, _ ->
        Color.parseColor("#d80000")
    }),

    NEUTRAL_BUTTON_COLOR(BrandedColor.NEUTRAL_BUTTON_COLOR, R.color.Branding_ButtonColor, cssKeys = listOf("WPColor-Buttons", "WPColor-ActionButtonDefaultBack"), defaultColorProvider = { _, _ ->
        Color.parseColor("#246fb5")
    }),

    NEUTRAL_BUTTON_TEXT_COLOR(BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR, R.color.Branding_ButtonTextColor, defaultColorProvider = { context, _ ->
        context.resources.getColorCompat(R.color.wp_White)
    }),

    POSITIVE_BACKGROUND_COLOR(BrandedColor.POSITIVE_BACKGROUND_COLOR, cssKey = "WPColor-PositiveFaint", defaultColorProvider = { _, _ ->
        Color.parseColor("#ccffd8")
    }),

    POSITIVE_BUTTON_COLOR(BrandedColor.POSITIVE_BUTTON_COLOR, R.color.Branding_ButtonColor, cssKeys = listOf("WPColor-Buttons","WPColor-ActionButtonPositiveBack"), defaultColorProvider = { _, _ ->
        Color.parseColor("#246fb5")
    }),

    POSITIVE_BUTTON_TEXT_COLOR(BrandedColor.POSITIVE_BUTTON_TEXT_COLOR, R.color.Branding_ButtonTextColor, defaultColorProvider = { context, _ ->
        context.resources.getColorCompat(R.color.wp_White)
    }),

    POSITIVE_TEXT_COLOR(BrandedColor.POSITIVE_TEXT_COLOR, cssKey = "WPColor-PositiveDim", defaultColorProvider = { _, _ ->
        Color.parseColor("#0f784a")
    }),

    SIGNUP_BUTTON_COLOR(BrandedColor.SIGNUP_BUTTON_COLOR, R.color.Branding_SignUpButtonColor, defaultColorProvider = { _, _ ->
        Color.parseColor("#eeeeee")
    }),

    SIGNUP_BUTTON_TEXT_COLOR(BrandedColor.SIGNUP_BUTTON_TEXT_COLOR, R.color.Branding_SignUpButtonTextColor, defaultColorProvider = { context, _ ->
        context.resources.getColorCompat(R.color.wp_Black)
    }),

    /**
     * Derived in two steps: the theme's resolved BAR_TINT_COLOR goes through
     * ColorConverter.convertColor and then BrandedTheme.getStatusBarColor, so this default follows
     * whatever bar tint the theme resolves.
     */
    STATUS_BAR_TINT_COLOR(BrandedColor.STATUS_BAR_TINT_COLOR, R.color.Branding_StatusBarTintColor, defaultColorProvider = { context, theme ->
        BrandedTheme.getStatusBarColor(ColorConverter.convertColor(theme.getBrandedColor(context, BrandedColor.BAR_TINT_COLOR)))
    }),

    TAB_BAR_SELECTED_ITEM_COLOR(BrandedColor.TAB_BAR_SELECTED_ITEM_COLOR, R.color.Branding_TabBarSelectedItemColor, cssKey = "WPColor-BrandPrimary", defaultColorProvider = { _, _ ->
        Color.parseColor("#246fb5")
    }),

    TINT_COLOR(BrandedColor.TINT_COLOR, R.color.Branding_TintColor, cssKey = "WPColor-BrandPrimary", defaultColorProvider = { _, _ ->
        Color.parseColor("#246fb5")
    }),

    UNREAD_INDICATOR_COLOR(BrandedColor.UNREAD_INDICATOR_COLOR, R.color.Branding_UnreadIndicatorColor, cssKey = "WPColor-BrandPrimary", defaultColorProvider = { _, _ ->
        Color.parseColor("#246fb5")
    }),

    /**
     * Unlike UNREAD_INDICATOR_COLOR above, this dot color has no classic resource, only its own
     * CSS key.
     */
    UNREAD_INDICATOR_DOT_COLOR(BrandedColor.UNREAD_INDICATOR_DOT_COLOR, cssKey = "WPColor-UnviewedIndicatorBack", defaultColorProvider = { _, _ ->
        Color.parseColor("#41a0ff")
    }),

    WARNING_BACKGROUND_COLOR(BrandedColor.WARNING_BACKGROUND_COLOR, cssKey = "WPColor-VerySoftWarningBack", defaultColorProvider = { _, _ ->
        Color.parseColor("#ffffd0")
    }),

    /**
     * The two semantic colors default to the theme's resolved positive and negative button colors,
     * so their defaults follow those button entries.
     */
    POSITIVE_SEMANTIC_COLOR(BrandedColor.POSITIVE_SEMANTIC_COLOR, cssKey = "WPColor-PositiveBright", defaultColorProvider = { context, theme ->
        theme.getBrandedColor(context, BrandedColor.POSITIVE_BUTTON_COLOR)
    }),

    NEGATIVE_SEMANTIC_COLOR(BrandedColor.NEGATIVE_SEMANTIC_COLOR, cssKey = "WPColor-NegativeDim", defaultColorProvider = { context, theme ->
        theme.getBrandedColor(context, BrandedColor.NEGATIVE_BUTTON_COLOR)
    });

    /**
     * A given cssKey wins and cssKeys is then ignored; otherwise cssKeys is used, and a null
     * cssKeys yields an empty list. For example, BAR_BUTTON_COLOR gets an empty list, TINT_COLOR
     * one key and LINK_COLOR two. The raw constructor values are not kept as properties.
     */
    val webCSSColorKeys: List<String> = cssKey?.let { listOf(it) } ?: cssKeys.orEmpty()

    /**
     * Runs this entry's provider on every call, with nothing cached; derived defaults call back
     * into the passed theme, so the result depends on that theme at call time.
     */
    fun getDefaultColor(context: Context, theme: BrandedTheme): Int = defaultColorProvider(context, theme)

    companion object {
        // JvmStatic lets Java callers write BrandedColorsMap.getMapping without going through
        // Companion.
        @JvmStatic
        fun getMapping(brandedColor: BrandedColor): BrandedColorsMap?  = entries.firstOrNull {
            // Scans entries in declaration order and returns the first whose brandedColor matches,
            // or null if none does; every entry above names a different BrandedColor, so at most
            // one matches, and a later entry reusing one would never be returned.
            it.brandedColor == brandedColor
        }
    }
}
