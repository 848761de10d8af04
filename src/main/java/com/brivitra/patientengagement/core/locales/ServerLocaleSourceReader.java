/*
 * Supplies LocaleSettings with a server's default locale and allowed list; LocaleSettings copies
 * the list on each reload.
 */
package com.brivitra.patientengagement.core.locales;

import java.util.List;

/**
 * Where a server's locale choices come from: its default locale and the locales it allows.
 */
public interface ServerLocaleSourceReader {

    PELocale getDefaultLocale();

    List<PELocale> getAllowedLocales();
}
