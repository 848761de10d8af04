/*
 * Adapts a WebServer's language settings to the server locale reader interface, converting codes
 * through PELocale on each call.
 */
package epic.mychart.android.library.locales;

import com.brivitra.patientengagement.core.locales.PELocale;
import com.brivitra.patientengagement.core.locales.ServerLocaleSourceReader;

import epic.mychart.android.library.prelogin.WebServer;

import java.util.Arrays;
import java.util.List;

/**
 * The server's locales as its phonebook options give them: DEFAULTLANGUAGE and the comma-separated
 * ALLOWEDLANGUAGES. They are read on every call, so a reload sees changed options.
 */
public class WebServerLocaleSource implements ServerLocaleSourceReader {

    private final WebServer webServer;

    public WebServerLocaleSource(WebServer webServer) {
        this.webServer = webServer;
    }

    @Override
    public PELocale getDefaultLocale() {
        return PELocale.fromCode(webServer.getDefaultLanguage());
    }

    @Override
    public List<PELocale> getAllowedLocales() {
        // Splits on commas without trimming. E.g. "en, es" yields the codes "en" and " es" exactly
        // as written.
        return PELocale.fromCodes(Arrays.asList(webServer.getAllowedLanguages().split(",")));
    }
}
