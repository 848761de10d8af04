/*
 * Decides which locale the app shows and which it uses with the server. getCurrentLocale gives the
 * locale in use, from the static override or else the JVM default. The PELocale getters then match
 * that locale against WebServer.current, which they read again on every call, so their answers
 * change as soon as the current server changes. handleLocaleSwitch applies the override to
 * AppCompat, and recomputeLocales reloads the server's locales first. The only state is the single
 * static override field, which every caller shares and which has no synchronization.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.text.format.DateFormat;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import com.brivitra.patientengagement.core.locales.LocaleSettings;
import com.brivitra.patientengagement.core.locales.PELocale;

import java.util.Collections;
import java.util.Locale;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * The locale the app's screens use: the device's locales, or the developer menu's custom locale
 * when one is set; and the locales of the current server (WebServer.current) derived from it.
 */
public final class LocaleUtil {

    /**
     * Kept exactly as set, even with an empty code; every getter below treats an empty code the
     * same as null.
     */
    private static PELocale currentLocaleOverride;

    private LocaleUtil() {
    }

    /** Sets the locale that replaces the device's locales; null or an empty code removes it. */
    public static void setCurrentLocaleOverride(PELocale locale) {
        currentLocaleOverride = locale;
    }

    /** The developer menu's custom locale; null when none is set. */
    public static PELocale getCurrentLocaleOverride() {
        return currentLocaleOverride == null || currentLocaleOverride.getLocaleCode().isEmpty() ? null : currentLocaleOverride;
    }

    /** The locale in use: the override when one is set, else the device's. */
    public static PELocale getCurrentLocale() {
        if (currentLocaleOverride != null && !currentLocaleOverride.getLocaleCode().isEmpty()) {
            return currentLocaleOverride;
        }
        // Without an override, the default Locale's BCP 47 tag, for example "en-US", is parsed
        // into a PELocale.
        return PELocale.fromString(java.util.Locale.getDefault().toLanguageTag());
    }

    /**
     * Applies the current locale (the override, else the device's) to the app. AppCompat recreates
     * the started activities when the app's locales change; nothing happens when they are unchanged.
     */
    public static void handleLocaleSwitch(Context context) {
        // Only the override decides here. The device's locales are applied by passing an empty
        // list, which makes AppCompat follow the system locales.
        String code = currentLocaleOverride == null ? "" : currentLocaleOverride.getLocaleCode();
        // "und" is the BCP 47 tag for an undetermined language, so it is treated as no override
        // and not passed on as a locale.
        LocaleListCompat locales = code.isEmpty() || "und".equals(code)
                ? LocaleListCompat.getEmptyLocaleList()
                : LocaleListCompat.forLanguageTags(code);
        // The lists are compared first so that identical locales are never set again, which would
        // recreate activities when nothing changed.
        if (!locales.equals(AppCompatDelegate.getApplicationLocales())) {
            AppCompatDelegate.setApplicationLocales(locales);
        }
    }

    /** The current server's locale settings (its default and allowed locales); null without a server or settings. */
    public static LocaleSettings getCurrentLocaleSettingsForDebug() {
        WebServer server = WebServer.current;
        return server == null ? null : server.getLocaleSettings();
    }

    /** The current server's own locale: its primary locale, else its default locale; the fallback locale without a server. */
    public static PELocale getServerLocale() {
        WebServer server = WebServer.current;
        if (server == null) {
            return PELocale.getFallbackLocale();
        }
        // A server with no primary locale answers with its default locale, which the code does not
        // check for null.
        return server.getPrimaryLocale() != null ? server.getPrimaryLocale() : server.getDefaultLocale();
    }

    /**
     * The locale the app uses with the current server: the allowed locale that matches the
     * locale in use (getCurrentLocale), else the server's default. Without a server or its
     * locale settings, the locale in use.
     */
    public static PELocale getCurrentPELocale() {
        WebServer server = WebServer.current;
        if (server == null || !server.hasLocaleSettings()) {
            return getCurrentLocale();
        }
        // The locale in use is offered as the only candidate for matching. The context comes from
        // MyChartManager, so MyChartManager.applicationContext must be set before this call.
        return server.getLocaleFromSettings(MyChartManager.applicationContext, Collections.singletonList(getCurrentLocale()));
    }

    /**
     * The locale sent with requests to the current server: getCurrentPELocale when the server
     * names the locales it allows, else the server's own locale.
     */
    public static PELocale getCommandLocale() {
        WebServer server = WebServer.current;
        // This differs from getCurrentPELocale when the server has no locale settings: requests
        // then carry the server's own locale, not the device's.
        return server != null && server.hasLocaleSettings() ? getCurrentPELocale() : getServerLocale();
    }

    /** The locale dates and numbers are formatted in: the server's formatter locale override, else getCurrentPELocale. */
    public static PELocale getFormatterLocale() {
        WebServer server = WebServer.current;
        return server != null && server.getFormatterLocale() != null ? server.getFormatterLocale() : getCurrentPELocale();
    }

    /** The locale amounts of money are formatted in: the server's formatter locale override, else the server's own locale, whose currency it bills in. */
    public static PELocale getCurrencyFormatterLocale() {
        WebServer server = WebServer.current;
        // Unlike getFormatterLocale, the fallback here is the server locale and not the user's, so
        // currency always follows the server.
        return server != null && server.getFormatterLocale() != null ? server.getFormatterLocale() : getServerLocale();
    }

    /** Whether the formatter locale writes a date's month before its weekday (as in Japanese), unlike English "EEEE, MMMM d". */
    public static boolean isOrderMonthWeekday() {
        Locale locale = Locale.forLanguageTag(getFormatterLocale().getLocaleCode());
        // Quoted literals are removed first so that letters inside them are not taken for pattern
        // letters. English gives "EEEE, MMMM d": M is at 6 and E at 0, so the result is false. A
        // pattern such as "MMMMd日EEEE" puts M at 0 and E after it, so the result is true.
        String pattern = DateFormat.getBestDateTimePattern(locale, "EEEEMMMMd").replaceAll("'[^']*'", "");
        // 'L' is the stand-alone month letter and 'c' the stand-alone weekday letter. They are
        // used when a locale's pattern has no 'M' or no 'E'.
        int month = pattern.indexOf('M') >= 0 ? pattern.indexOf('M') : pattern.indexOf('L');
        int weekday = pattern.indexOf('E') >= 0 ? pattern.indexOf('E') : pattern.indexOf('c');
        // If the pattern lacks either field, the answer is false.
        return month >= 0 && weekday >= 0 && month < weekday;
    }

    /** A context whose resources use getCurrentPELocale; the context itself when that locale has no code. */
    public static Context getCurrentLocaleAwareContext(Context context) {
        String code = getCurrentPELocale().getLocaleCode();
        if (code.isEmpty()) {
            return context;
        }
        // The configuration is copied so that the locale change applies only to the returned
        // context and not to the caller's resources.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(code));
        return context.createConfigurationContext(configuration);
    }

    /** Reads the current server's locales again against the device's, then applies the locale in use to the app. */
    public static void recomputeLocales(Context context) {
        if (WebServer.current != null) {
            // The server's locales are reloaded before the switch so that later server getters see
            // the new values; the switch itself uses only the override.
            WebServer.current.reloadLocales(context);
        }
        handleLocaleSwitch(context);
    }
}
