/*
 * Converts branded themes to and from a JSON text form for caching, and builds a theme from a
 * phonebook entry's server colours. toCacheString and fromCacheString share the five keys below.
 * toCacheString writes colours under each BrandedColor name and, only for a BrandedTheme, the
 * image paths, licence flag and customized flag. fromCacheString rebuilds a BrandedTheme whose
 * colour and asset providers read from the parsed JSON each time they are asked.
 * loadThemeForServer never touches the cache; it hands its theme straight to the listener and, if
 * asked, stores it on the entry.
 */
package epic.mychart.android.library.general.theme

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication.IThemeListener
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.IPETheme.BrandedColor
import com.brivitra.patientengagement.core.session.theme.IBrandedAssetsProvider
import com.brivitra.patientengagement.core.session.theme.IBrandedColorProvider
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.general.PrivacyPolicyLinks
import org.json.JSONException
import org.json.JSONObject

/**
 * Themes as the legacy cache keeps them: a JSON object of the colours (BrandedColor name to ARGB),
 * the header image and image base path, the Acordex licence and whether the theme is an
 * organization's own. Also builds a server's legacy theme from the server's own colours.
 */
object LegacyThemeConverter {

    /**
     * Key names of the cached JSON. Writer and reader must agree on them, so renaming one leaves
     * strings already cached under the old key unread.
     */
    private const val COLORS = "colors"
    private const val HEADER_IMAGE_URL = "headerImageUrl"
    private const val BASE_IMAGE_URL_PATH = "baseImageUrlPath"
    private const val ACORDEX_LICENSE = "acordexLicense"
    private const val CUSTOMIZED = "customized"

    /** The theme kept in [cacheString]; null for a null, blank or unreadable string. */
    @JvmStatic
    fun fromCacheString(cacheString: String?): IPETheme? {
        if (cacheString.isNullOrBlank()) return null
        val json = try {
            JSONObject(cacheString)
        } catch (e: JSONException) {
            return null
        }
        // A missing customized flag counts as true, so strings written for a theme that is not a
        // BrandedTheme (which never carry the flag) keep their colours. Only an explicit false
        // gives a plain BrandedTheme() and drops every stored value.
        if (!json.optBoolean(CUSTOMIZED, true)) return BrandedTheme()
        // A missing or non-object colors entry becomes an empty object, so every colour lookup
        // below returns null instead of failing.
        val colors = json.optJSONObject(COLORS) ?: JSONObject()
        val assets = object : IBrandedAssetsProvider {
            // optString gives an empty string for an absent key, and ifEmpty turns that into null.
            // A null url passed to put in toCacheString is not stored, so it reads back here as
            // absent and then null.
            override fun getHeaderImageUrl(): String? = json.optString(HEADER_IMAGE_URL).ifEmpty { null }
            override fun getBaseImageUrlPath(): String? = json.optString(BASE_IMAGE_URL_PATH).ifEmpty { null }
            override fun hasAcordexLicense(): Boolean = json.optBoolean(ACORDEX_LICENSE)
        }
        // has() tells an absent colour (null) apart from a stored 0, which optInt alone would also
        // return for a missing key. E.g. {"TINT_COLOR":255} gives 255 for TINT_COLOR and null for
        // BAR_TINT_COLOR.
        val provider = IBrandedColorProvider { color -> if (colors.has(color.name)) colors.optInt(color.name) else null }
        // Only the colour and asset providers carry cached data; the name and the last three
        // arguments are null.
        return BrandedTheme(null, provider, assets, null, null, null)
    }

    /**
     * The cache string of [theme]; null for none. A [BrandedTheme] keeps only its overrides, so
     * the app's branding and defaults still apply when it is read back; another theme keeps every
     * colour it gives.
     */
    @JvmStatic
    fun toCacheString(theme: IPETheme?): String? {
        // A null theme yields null, not an empty JSON string.
        theme ?: return null
        val context = MyChartManager.applicationContext
        val colors = JSONObject()
        for (color in BrandedColor.entries) {
            // UNKNOWN is skipped, so it never becomes a key.
            if (color == BrandedColor.UNKNOWN) continue
            // The branch decides whether resolved defaults are frozen into the cache. Only
            // non-null values are written, so an absent key later reads back as null through the
            // has() check.
            val value = if (theme is BrandedTheme) theme.getBrandedColorOverride(context, color) else theme.getBrandedColor(context, color)
            value?.let { colors.put(color.name, it) }
        }
        val json = JSONObject().put(COLORS, colors)
        // Only a BrandedTheme writes asset fields and the customized flag. Any other theme's
        // string has colours alone, and fromCacheString treats it as customized by default.
        if (theme is BrandedTheme) {
            json.put(HEADER_IMAGE_URL, theme.headerImageUrl)
                .put(BASE_IMAGE_URL_PATH, theme.baseImageUrlPath)
                .put(ACORDEX_LICENSE, theme.hasAcordexLicense())
                .put(CUSTOMIZED, theme.isCustomized)
        }
        return json.toString()
    }

    /**
     * Builds the legacy theme of [entry], named [themeName], from the server's own colours (primary,
     * bars, status bar, bar items) and gives it to [listener]. With [insertBranding] the theme also
     * becomes the entry's branding. Without an entry, or before the app has started, the listener
     * gets the app's default theme.
     */
    @JvmStatic
    fun loadThemeForServer(entry: IPEPhonebookEntry?, insertBranding: Boolean, themeName: String?, listener: IThemeListener) {
        val context = MyChartManager.applicationContext
        // Context is required because every colour getter on the entry takes it.
        if (entry == null || context == null) {
            listener.onThemeLoaded(PrivacyPolicyLinks.getDefaultTheme())
            return
        }
        // Only these five colours are carried; the map lookup in the provider returns null for
        // every other BrandedColor.
        val colors = mapOf(
            BrandedColor.TINT_COLOR to entry.getPrimaryColor(context),
            BrandedColor.BAR_TINT_COLOR to entry.getBarTintColor(context),
            BrandedColor.STATUS_BAR_TINT_COLOR to entry.getStatusBarTintColor(context),
            BrandedColor.BAR_BUTTON_COLOR to entry.getBarButtonColor(context),
            BrandedColor.BAR_TEXT_COLOR to entry.getBarTextColor(context)
        )
        // The colours are read from the entry once, here. Later changes to the entry's colours do
        // not reach this theme.
        val theme = BrandedTheme(themeName, { color -> colors[color] }, null, null, null, null)
        if (insertBranding) {
            // The entry's theme is set before the listener is notified.
            entry.setTheme(theme)
        }
        listener.onThemeLoaded(theme)
    }
}
