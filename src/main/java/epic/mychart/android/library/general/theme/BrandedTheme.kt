/*
 * Resolves an organization's colours and text styles for the UI, and carries its header image,
 * image base path and acordexLicense flag. Colours come from, in order, what the organization's
 * provider gave, the server's theme colour for brand-primary colours, a branded build's colour
 * resource, and the BrandedColorsMap default. A lookup without a context uses the first
 * application context any lookup remembered, which is kept in a static field outside the
 * serialized state.
 */
package epic.mychart.android.library.general.theme

import android.content.Context
import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils
import com.brivitra.patientengagement.core.compat.getColorCompat
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.IPETheme.BrandedColor
import com.brivitra.patientengagement.core.session.theme.IBrandedAssetsProvider
import com.brivitra.patientengagement.core.session.theme.IBrandedColorProvider
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.session.theme.styles.ICardStyle
import com.brivitra.patientengagement.core.utilities.color.ColorUtil
import java.io.Serializable

/**
 * The app's theme for an organization. Each [BrandedColor] resolves, in order, to an override (a
 * colour the organization's branding supplies, then the server's theme colour for the brand-primary
 * colours), the classic branding colour resource of a branded build, and the default of
 * [BrandedColorsMap].
 *
 * The no-arg theme has no overrides and is not customized. It is written into parcels as a
 * Serializable, so everything it keeps is plain data.
 */
class BrandedTheme() : IPETheme, Serializable {

    /** Colours the organization's colour provider supplied, copied when the theme was built. */
    private val providedColors = HashMap<BrandedColor, Int>()

    /** The server's theme colour; null when none was applied. */
    private var themeColor: Int? = null

    var headerImageUrl: String? = null
        private set

    var baseImageUrlPath: String? = null
        private set

    private var acordexLicense = false

    /** True when the theme carries an organization's own branding, which a server theme must not replace unasked. */
    var isCustomized = false
        private set

    /**
     * A theme built from an organization's cached branding. The card styles are accepted for the
     * interface's sake; no caller reads them from the theme.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(
        organizationId: String?,
        brandedColorProvider: IBrandedColorProvider?,
        brandedAssetsProvider: IBrandedAssetsProvider?,
        primaryCardStyle: ICardStyle?,
        secondaryCardStyle: ICardStyle?,
        otherCardStyles: List<ICardStyle>?
    ) : this() {
        if (brandedColorProvider != null) {
            for (color in BrandedColor.entries) {
                // Only colours the provider actually gives are stored; the rest fall through to
                // the theme colour, resources or defaults.
                brandedColorProvider.getBrandedColor(color)?.let { providedColors[color] = it }
            }
        }
        if (brandedAssetsProvider != null) {
            headerImageUrl = brandedAssetsProvider.headerImageUrl
            baseImageUrlPath = brandedAssetsProvider.baseImageUrlPath
            acordexLicense = brandedAssetsProvider.hasAcordexLicense()
        }
        // A theme built with either provider counts as customized even when that provider supplied
        // nothing.
        isCustomized = brandedColorProvider != null || brandedAssetsProvider != null
    }

    fun hasAcordexLicense(): Boolean = acordexLicense

    /**
     * Takes the server's theme colour for the brand-primary colours (those themed by the
     * "WPColor-BrandPrimary" CSS key). Opaque white and 0 are what a server without a theme colour
     * yields, so they clear it; a bar tinted white would hide the white bar text.
     */
    fun applyThemeColor(@ColorInt color: Int) {
        // Example: applyThemeColor(Color.WHITE) after a real colour clears it, so brand-primary
        // colours fall back to resources and defaults.
        themeColor = color.takeIf { it != 0 && it != Color.WHITE }
    }

    /** The colour that overrides resources and defaults for [color], or null when there is none. */
    fun getBrandedColorOverride(context: Context?, color: BrandedColor): Int? {
        // Called first so a later lookup without a Context can still reach resources.
        remember(context)
        // An organization's own colour beats the server's theme colour.
        providedColors[color]?.let { return it }
        val mapping = BrandedColorsMap.getMapping(color)
        // The theme colour applies only where the colour's mapping lists the brand-primary CSS
        // key; a colour with no mapping gets null.
        return themeColor?.takeIf { mapping != null && BRAND_PRIMARY_CSS_KEY in mapping.webCSSColorKeys }
    }

    /** The override, else the branding resource of a branded build, else the default of [BrandedColorsMap]. */
    @ColorInt
    fun resolveBrandedColor(context: Context, color: BrandedColor): Int {
        getBrandedColorOverride(context, color)?.let { return it }
        // A colour without its own mapping uses the UNKNOWN mapping's resource and default.
        val mapping = BrandedColorsMap.getMapping(color) ?: BrandedColorsMap.UNKNOWN
        mapping.brandedAppColorRes?.let { res ->
            // A non-branded build leaves the branding colours transparent: they are unset.
            val branded = context.resources.getColorCompat(res)
            if (Color.alpha(branded) != 0) {
                return branded
            }
        }
        // The default may depend on this theme, which is passed along.
        return mapping.getDefaultColor(context, this)
    }

    /**
     * As [resolveBrandedColor]. Without a Context (Compose callers) the application context seen
     * last is used; before any caller has passed one, only an override can be given, else black as
     * for [BrandedColor.UNKNOWN].
     */
    override fun getBrandedColor(context: Context?, color: BrandedColor): Int {
        // The passed context wins; the remembered one only fills in for a null.
        val usable = context ?: applicationContext
        return if (usable != null) {
            resolveBrandedColor(usable, color)
        } else {
            getBrandedColorOverride(null, color) ?: Color.BLACK
        }
    }

    /** Black or white, whichever reads on the theme's [background] colour. */
    @ColorInt
    fun getTextColor(background: BrandedColor, context: Context): Int =
        ColorUtil.getContrastingColor(context, getBrandedColor(context, background))

    /** The text style of [fontRamp]; links take the theme's link colour. */
    fun getTextStyle(fontRamp: FontRamp): TextStyle = when (fontRamp) {
        // H1 and Body share TEXT_COLOR on light backgrounds and white on dark ones.
        FontRamp.H1, FontRamp.Body -> TextStyle(fontRamp, TEXT_COLOR, Color.WHITE)
        FontRamp.Subtle -> TextStyle(fontRamp, SUBTLE_TEXT_COLOR, SUBTLE_TEXT_ON_DARK_COLOR)
        // The link colour is resolved without a Context, so it uses the remembered application
        // context; before one is known, it is only an override, else black.
        FontRamp.Link -> TextStyle(fontRamp, getBrandedColor(null, BrandedColor.LINK_COLOR), Color.WHITE)
    }

    /** The colours of one step of the type ramp, on light and on dark (brand-coloured) backgrounds. */
    class TextStyle(
        val fontRamp: FontRamp,
        @ColorInt private val colorOnLight: Int,
        @ColorInt private val colorOnDark: Int
    ) {
        @ColorInt
        fun getColor(onDarkBackground: Boolean): Int = if (onDarkBackground) colorOnDark else colorOnLight
    }

    private fun remember(context: Context?) {
        // Only the first context is kept. Its application context is stored because a static field
        // holding an Activity would keep it alive after it closes. When applicationContext is
        // null, the given context itself is kept.
        if (context != null && applicationContext == null) {
            applicationContext = context.applicationContext ?: context
        }
    }

    companion object {
        /**
         * Part of the serialized form; changing it makes themes written before fail to read back.
         */
        private const val serialVersionUID = 1L

        private const val BRAND_PRIMARY_CSS_KEY = "WPColor-BrandPrimary"

        private const val TEXT_COLOR = 0xFF222222.toInt()
        private const val SUBTLE_TEXT_COLOR = 0xFF666666.toInt()
        private const val SUBTLE_TEXT_ON_DARK_COLOR = 0xB3FFFFFF.toInt()

        /** Lightness kept for the status bar: a fifth darker than the bar below it. */
        private const val STATUS_BAR_LIGHTNESS = 0.8f

        @Volatile
        private var applicationContext: Context? = null

        /** The status bar colour over a bar of the colour [barTintHsl] (HSL, see ColorConverter): a darker shade of it. */
        @JvmStatic
        @ColorInt
        fun getStatusBarColor(barTintHsl: FloatArray): Int {
            // Copied so the caller's array is left untouched; index 2 of an HSL array is
            // lightness, scaled by STATUS_BAR_LIGHTNESS, so 0.6 becomes 0.48.
            val darker = barTintHsl.copyOf()
            darker[2] = darker[2] * STATUS_BAR_LIGHTNESS
            return ColorUtils.HSLToColor(darker)
        }
    }
}
