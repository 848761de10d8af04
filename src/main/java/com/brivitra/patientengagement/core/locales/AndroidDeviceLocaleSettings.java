/*
 * Reads the configuration's LocaleList and wraps each entry's BCP-47 tag as a PELocale, keeping
 * the list's order so index 0 is the most preferred.
 */
package com.brivitra.patientengagement.core.locales;

import android.content.Context;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.List;

/**
 * The locales chosen on the device, in the user's order of preference.
 */
public class AndroidDeviceLocaleSettings {

    public List<PELocale> getDeviceLocales(Context context) {
        LocaleList localeList = context.getResources().getConfiguration().getLocales();
        List<PELocale> locales = new ArrayList<>();
        for (int i = 0; i < localeList.size(); i++) {
            locales.add(PELocale.fromCode(localeList.get(i).toLanguageTag()));
        }
        return locales;
    }
}
