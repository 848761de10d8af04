/*
 * Holds a bare language code. The private constructor means only getFallbackLanguage creates one,
 * taking the language part of the fallback locale.
 */
package com.brivitra.patientengagement.core.locales;

/**
 * A language as the server names it in its DEFAULTLANGUAGE and ALLOWEDLANGUAGES options.
 */
public class Language {

    private final String languageCode;

    private Language(String languageCode) {
        this.languageCode = languageCode;
    }

    /**
     * The language of the fallback locale ("en" for "en-US").
     */
    public static Language getFallbackLanguage() {
        return new Language(PELocale.getFallbackLocale().toLocale().getLanguage());
    }

    public String getLanguageCode() {
        return languageCode;
    }
}
