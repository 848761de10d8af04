package epic.mychart.android.library.utilities;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import com.brivitra.patientengagement.core.locales.PELocale;

/**
 * The locale the app's screens use: the device's locales, or the developer menu's custom locale
 * when one is set.
 */
public final class LocaleUtil {

    private static PELocale currentLocaleOverride;

    private LocaleUtil() {
    }

    /** Sets the locale that replaces the device's locales; null or an empty code removes it. */
    public static void setCurrentLocaleOverride(PELocale locale) {
        currentLocaleOverride = locale;
    }

    /** The locale in use: the override when one is set, else the device's. */
    public static PELocale getCurrentLocale() {
        if (currentLocaleOverride != null && !currentLocaleOverride.getLocaleCode().isEmpty()) {
            return currentLocaleOverride;
        }
        return PELocale.fromString(java.util.Locale.getDefault().toLanguageTag());
    }

    /**
     * Applies the current locale (the override, else the device's) to the app. AppCompat recreates
     * the started activities when the app's locales change; nothing happens when they are unchanged.
     */
    public static void handleLocaleSwitch(Context context) {
        String code = currentLocaleOverride == null ? "" : currentLocaleOverride.getLocaleCode();
        LocaleListCompat locales = code.isEmpty() || "und".equals(code)
                ? LocaleListCompat.getEmptyLocaleList()
                : LocaleListCompat.forLanguageTags(code);
        if (!locales.equals(AppCompatDelegate.getApplicationLocales())) {
            AppCompatDelegate.setApplicationLocales(locales);
        }
    }
}
