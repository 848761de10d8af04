/*
 * Caches the server's default and allowed locales and a chosen current locale, all filled by
 * reload, which the constructor calls. Later changes at the server reader are not seen until
 * reload runs again. Matching goes through findAllowed, which tries an exact code match before a
 * same-language match. matchLocale and getLocales both use it against the device's locales, read
 * fresh on each call.
 */
package com.brivitra.patientengagement.core.locales;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Combines a server's default and allowed locales with the device's locales to pick the locale
 * the app uses for that server.
 */
public class LocaleSettings {

    private final ServerLocaleSourceReader serverLocaleSource;
    private final AndroidDeviceLocaleSettings deviceLocaleSettings;
    private PELocale defaultLocale;
    private List<PELocale> allowedLocales;
    private PELocale currentLocale;

    public LocaleSettings(Context context, ServerLocaleSourceReader serverLocaleSource,
                          AndroidDeviceLocaleSettings deviceLocaleSettings) {
        this.serverLocaleSource = serverLocaleSource;
        this.deviceLocaleSettings = deviceLocaleSettings;
        // Both collaborators are assigned before reload, which reads them.
        reload(context);
    }

    /**
     * Reads the server's locales again and picks the current locale from the device's locales.
     */
    public void reload(Context context) {
        defaultLocale = serverLocaleSource.getDefaultLocale();
        // A copy, so the allowed list here stays fixed until the next reload.
        allowedLocales = new ArrayList<>(serverLocaleSource.getAllowedLocales());
        // Runs last because matchLocale reads defaultLocale and allowedLocales, set just above.
        currentLocale = matchLocale(context, deviceLocaleSettings.getDeviceLocales(context));
    }

    public PELocale getDefaultLocale() {
        return defaultLocale;
    }

    public PELocale getCurrentLocale() {
        return currentLocale;
    }

    /**
     * The allowed locales: those matching a device locale first, in the device's order, then the
     * rest in the server's order.
     */
    public List<PELocale> getLocales(Context context) {
        List<PELocale> locales = new ArrayList<>();
        for (PELocale deviceLocale : deviceLocaleSettings.getDeviceLocales(context)) {
            PELocale match = findAllowed(deviceLocale);
            // Two device locales can map to the same allowed one, e.g. en-GB and en-AU both to
            // en-US by language; contains keeps it once.
            if (match != null && !locales.contains(match)) {
                locales.add(match);
            }
        }
        for (PELocale allowed : allowedLocales) {
            if (!locales.contains(allowed)) {
                locales.add(allowed);
            }
        }
        return locales;
    }

    /**
     * The allowed locale for the first of userLocales that has one (the same code, else the same
     * language). A null or empty userLocales uses the device's locales. Without a match the
     * server's default locale is used.
     */
    public PELocale matchLocale(Context context, List<PELocale> userLocales) {
        if (userLocales == null || userLocales.isEmpty()) {
            userLocales = deviceLocaleSettings.getDeviceLocales(context);
        }
        for (PELocale userLocale : userLocales) {
            PELocale match = findAllowed(userLocale);
            if (match != null) {
                return match;
            }
        }
        // Also reached when allowedLocales is empty.
        return defaultLocale;
    }

    /**
     * A text for the debug screen: the server's locales, the device's locales and the chosen one.
     */
    public String getDebugDescription(Context context, boolean isRtl) {
        return "Server default locale: " + defaultLocale.getLocaleCode() + "\n"
                + "Server allowed locales: " + joinCodes(allowedLocales) + "\n"
                + "Device locales: " + joinCodes(deviceLocaleSettings.getDeviceLocales(context)) + "\n"
                + "Current locale: " + currentLocale.getLocaleCode() + "\n"
                + "Layout direction: " + (isRtl ? "RTL" : "LTR");
    }

    private PELocale findAllowed(PELocale locale) {
        for (PELocale allowed : allowedLocales) {
            // equals ignores case and '_' versus '-', so an allowed "en_us" matches "en-US" here.
            if (allowed.equals(locale)) {
                return allowed;
            }
        }
        String language = locale.toLocale().getLanguage();
        // An empty or unparsable code gives a locale with an empty language. Returning here stops
        // it from matching an allowed locale whose language is also empty.
        if (language.isEmpty()) {
            return null;
        }
        // Example: allowed [en-US, es] and device es-MX. There is no exact match, but the language
        // es matches es, so es is returned. The first allowed locale with that language wins.
        for (PELocale allowed : allowedLocales) {
            if (language.equals(allowed.toLocale().getLanguage())) {
                return allowed;
            }
        }
        return null;
    }

    private static String joinCodes(List<PELocale> locales) {
        StringBuilder codes = new StringBuilder();
        for (PELocale locale : locales) {
            // The separator goes only between entries, so an empty list gives an empty string.
            if (codes.length() > 0) {
                codes.append(", ");
            }
            codes.append(locale.getLocaleCode());
        }
        return codes.toString();
    }
}
