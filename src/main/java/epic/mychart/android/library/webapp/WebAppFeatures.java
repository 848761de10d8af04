/*
 * Answers the web pages' questions about the app. The request headers come from the single
 * instance of the shared header manager. The two page switches are boolean resources read through
 * the application context that the manager class holds statically. While that context is still
 * null, billing reads as off and the medications switch returns the caller's default.
 */
package epic.mychart.android.library.webapp;

import android.content.Context;

import com.brivitra.patientengagement.core.mychartweb.HttpHeaderFieldsManager;

import java.util.Map;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;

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

    /** Whether this build offers the web billing pages (wp_config_billing_enabled); false before the app has started. */
    public static boolean isBillingEnabled() {
        Context context = MyChartManager.applicationContext;
        // The && keeps getResources from being called on a null context.
        return context != null && context.getResources().getBoolean(R.bool.wp_config_billing_enabled);
    }

    /**
     * Whether this build turns the web medications pages off (wp_config_medications_disabled).
     *
     * @param defaultValue the answer before the app has started, when the setting cannot be read
     */
    public static boolean isMedicationsDisabled(boolean defaultValue) {
        Context context = MyChartManager.applicationContext;
        return context == null ? defaultValue : context.getResources().getBoolean(R.bool.wp_config_medications_disabled);
    }
}
