package epic.mychart.android.library.webapp;

import com.brivitra.patientengagement.core.mychartweb.HttpHeaderFieldsManager;

import java.util.Map;

/**
 * What the app tells the web pages it loads about itself.
 */
public final class WebAppFeatures {

    private WebAppFeatures() {
    }

    /** The header fields sent with a page load: those of the app's MyChart requests. */
    public static Map<String, String> getRequestHeaders() {
        return HttpHeaderFieldsManager.getInstance().getHeaders();
    }
}
