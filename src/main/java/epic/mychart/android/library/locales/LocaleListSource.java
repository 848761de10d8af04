/*
 * Serves a fixed default locale and a list of allowed locales through the server locale reader
 * interface.
 */
package epic.mychart.android.library.locales;

import com.brivitra.patientengagement.core.locales.PELocale;
import com.brivitra.patientengagement.core.locales.ServerLocaleSourceReader;

import java.util.ArrayList;
import java.util.List;

/**
 * A fixed set of server locales, e.g. from the branding resources.
 */
public class LocaleListSource implements ServerLocaleSourceReader {

    private final PELocale defaultLocale;
    private final List<PELocale> allowedLocales;

    public LocaleListSource(PELocale defaultLocale, List<PELocale> allowedLocales) {
        this.defaultLocale = defaultLocale;
        // The list is copied in here and copied again on every read. Neither the caller's list nor
        // a returned list can change the stored set.
        this.allowedLocales = new ArrayList<>(allowedLocales);
    }

    @Override
    public PELocale getDefaultLocale() {
        return defaultLocale;
    }

    @Override
    public List<PELocale> getAllowedLocales() {
        return new ArrayList<>(allowedLocales);
    }
}
