/*
 * Fetches the organization phonebook as XML, turns each WebServer element into a WebServer object
 * and keeps the last result together with the URL it came from. loadPhonebook answers a branded
 * app with its single server, and otherwise answers from the cache when the URL matches or
 * downloads on a background thread. Every answer reaches the callback through the main-thread
 * handler, never inside the call itself. cachedPhonebook and cachedSource are read and written
 * only under the class lock, which the synchronized static methods share. Parsing also links the
 * entries to the entry that carries the MYCHARTCENTRALICBASEURL option.
 */
package epic.mychart.android.library.prelogin.phonebook;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.brivitra.patientengagement.core.mychartcentral.MyChartCentralPreloginConfig;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ErrorResponse;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.PhonebookEntryList;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.PreferenceStore;

/**
 * Downloads the phonebook of organizations, parses each entry into a {@link WebServer} and keeps the
 * result for later loads. A custom phonebook URL set in the preferences replaces the app's own.
 */
public final class PhonebookManager {

    /** The element that holds one organization in the phonebook XML. */
    static final String ENTRY_ELEMENT = "WebServer";

    /**
     * One worker thread, so downloads run one after another in the order they were asked for.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static PhonebookEntryList cachedPhonebook;
    private static String cachedSource;

    public interface PhonebookLoadCallback {
        void onPhonebookLoadFailed(ErrorResponse errorResponse);

        void onPhonebookLoaded(PhonebookEntryList entryList, boolean retrievedFromCache, boolean cacheSourceChanged);
    }

    private PhonebookManager() {
    }

    /**
     * Answers from the cache when it holds the phonebook of the current source; otherwise downloads
     * it. The callback runs on the main thread.
     */
    public static void loadPhonebook(Context context, PhonebookLoadCallback callback) {
        if (MyChartManager.isBrandedApp()) {
            PhonebookEntryList branded = new PhonebookEntryList();
            branded.getEntries().add(WebServer.getBrandedServer(context));
            // The branded list is built anew on each call and never cached, so both flags are
            // false.
            MAIN.post(() -> callback.onPhonebookLoaded(branded, false, false));
            return;
        }
        String source = getPhonebookUrl(context);
        synchronized (PhonebookManager.class) {
            // Example: cachedSource is URL A and the preferences now give URL B; the test fails,
            // and a fresh download of B follows.
            if (cachedPhonebook != null && source.equals(cachedSource)) {
                PhonebookEntryList cached = cachedPhonebook;
                MAIN.post(() -> callback.onPhonebookLoaded(cached, true, false));
                return;
            }
        }
        EXECUTOR.execute(() -> {
            try {
                PhonebookEntryList downloaded = download(source);
                boolean sourceChanged;
                synchronized (PhonebookManager.class) {
                    // True only when a different URL was cached before; the first download, or one
                    // after clearCache, reports false.
                    sourceChanged = cachedSource != null && !cachedSource.equals(source);
                    cachedPhonebook = downloaded;
                    cachedSource = source;
                }
                MAIN.post(() -> callback.onPhonebookLoaded(downloaded, false, sourceChanged));
            } catch (Exception e) {
                // A failed download leaves the cache as it was; the message names the URL and the
                // exception.
                MAIN.post(() -> callback.onPhonebookLoadFailed(new ErrorResponse("Phonebook " + source + ": " + e)));
            }
        });
    }

    /** The phonebook last loaded, or null. */
    public static synchronized PhonebookEntryList getCachedPhonebook() {
        return cachedPhonebook;
    }

    public static synchronized void clearCache() {
        cachedPhonebook = null;
        cachedSource = null;
    }

    private static String getPhonebookUrl(Context context) {
        // A custom phonebook URL from the preferences takes the place of the app's resource URL.
        // Because the URL is also the cache key, changing it forces a new download.
        if (WebServer.getCustomServerType() == WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK) {
            return PreferenceStore.getString(MyChartManager.sPrefKeyCustomServerUrl);
        }
        return context.getString(R.string.wp_phonebook_url);
    }

    private static PhonebookEntryList download(String source) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
        try {
            // Any status other than 200 ends the load with an IOException that carries the code.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser work out the document's encoding itself.
                parser.setInput(in, null);
                PhonebookEntryList list = new PhonebookEntryList();
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // Element names match without regard to case, and a WebServer element at any
                    // depth counts as an entry.
                    if (event == XmlPullParser.START_TAG && ENTRY_ELEMENT.equalsIgnoreCase(parser.getName())) {
                        WebServer server = new WebServer();
                        server.parseFromXml(parser, ENTRY_ELEMENT);
                        // An organization naming MyChart Central's IC base URL is MyChart Central: its entry at that URL.
                        if (!StringUtils.isNullOrWhiteSpace((String) server.getOptions().get("MYCHARTCENTRALICBASEURL"))) {
                            server.setPreloginConfig(new MyChartCentralPreloginConfig(server.createLightweightCopy(), null, null));
                        }
                        list.getEntries().add(server);
                    }
                }
                // The other organizations sign in with MyChart Central through its entry, and ask for
                // their access tokens at their MYCHARTCENTRALENDPOINT.
                WebServer central = list.getEntries().stream().filter(server -> server.getPreloginConfig() != null).findFirst().orElse(null);
                for (WebServer server : list.getEntries()) {
                    if (central != null && server.getPreloginConfig() == null) {
                        // The endpoint is this entry's own MYCHARTCENTRALENDPOINT option, which is
                        // null when the entry lacks it.
                        server.setPreloginConfig(new MyChartCentralPreloginConfig(central.getPreloginConfig().getCentralPhonebookEntry(),
                                (String) server.getOptions().get("MYCHARTCENTRALENDPOINT"), null));
                    }
                }
                return list;
            }
        } finally {
            // Runs after the stream is closed, both on success and on every exception.
            connection.disconnect();
        }
    }
}
