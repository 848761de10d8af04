/*
 * Wraps a locale code string, with factories for server codes, lists of codes, parsed tags, the
 * fallback and debug locales and every platform locale. Equality and hashing compare the code
 * lowercased, with '_' turned into '-'. getLocaleCode and toString return the code as stored, and
 * toLocale parses it for language comparisons.
 */
package com.brivitra.patientengagement.core.locales;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A locale as the server and the branding resources name it: a code such as "en-US" or "es".
 * The code is kept as given (only trimmed), because it is sent back to the server as is.
 */
public class PELocale {

    private static final String FALLBACK_LOCALE_CODE = "en-US";

    /**
     * The debug pseudo-locale "zz-epic" is not BCP-47 conformant; it is carried as "mn-MN".
     */
    private static final String DEBUG_LOCALE_CODE = "mn-MN";

    private final String localeCode;

    private PELocale(String localeCode) {
        this.localeCode = localeCode;
    }

    /**
     * A locale for a server or branding code. Null or blank gives a locale with an empty code.
     */
    public static PELocale fromCode(String code) {
        // Case and underscores are kept: " en_us " becomes "en_us", which still equals "en-US".
        return new PELocale(code == null ? "" : code.trim());
    }

    /**
     * Locales for a list of codes, in order. Blank entries are skipped. The list is mutable.
     */
    public static List<PELocale> fromCodes(List<String> codes) {
        List<PELocale> locales = new ArrayList<>();
        if (codes == null) {
            return locales;
        }
        for (String code : codes) {
            PELocale locale = fromCode(code);
            // Blank or null entries become an empty code and are dropped here.
            if (!locale.localeCode.isEmpty()) {
                locales.add(locale);
            }
        }
        return locales;
    }

    /**
     * Parses a BCP-47 language tag ("_" is accepted for "-") and keeps its canonical form, e.g.
     * "EN_us" gives "en-US".
     */
    public static PELocale fromString(String languageTag) {
        String tag = languageTag == null ? "" : languageTag.trim().replace('_', '-');
        // An empty tag gives the root locale, written "und".
        return new PELocale(Locale.forLanguageTag(tag).toLanguageTag());
    }

    public static PELocale getFallbackLocale() {
        return new PELocale(FALLBACK_LOCALE_CODE);
    }

    public static PELocale getDebugLocale() {
        return new PELocale(DEBUG_LOCALE_CODE);
    }

    /**
     * Every locale the platform knows, one per language tag. The list is mutable.
     */
    public static List<PELocale> getAllLocales() {
        // A LinkedHashSet drops repeated tags while keeping the platform's order. The root locale,
        // with an empty language, is skipped.
        Set<String> tags = new LinkedHashSet<>();
        for (Locale locale : Locale.getAvailableLocales()) {
            if (!locale.getLanguage().isEmpty()) {
                tags.add(locale.toLanguageTag());
            }
        }
        List<PELocale> locales = new ArrayList<>();
        for (String tag : tags) {
            locales.add(new PELocale(tag));
        }
        return locales;
    }

    public String getLocaleCode() {
        return localeCode;
    }

    /**
     * The java.util.Locale for this code; an unparsable code gives the root locale.
     */
    Locale toLocale() {
        // '_' is replaced because forLanguageTag accepts only '-' as separator.
        return Locale.forLanguageTag(localeCode.replace('_', '-'));
    }

    private String normalizedCode() {
        // Locale.ROOT keeps lowercasing independent of the device's default locale.
        return localeCode.replace('_', '-').toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PELocale && normalizedCode().equals(((PELocale) other).normalizedCode());
    }

    @Override
    public int hashCode() {
        // Hashes the same normalized code that equals compares, so equal locales land in the same
        // hash bucket.
        return normalizedCode().hashCode();
    }

    @Override
    public String toString() {
        return localeCode;
    }
}
