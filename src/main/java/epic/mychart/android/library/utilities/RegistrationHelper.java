/*
 * Normalizes organization server URLs and records, for each organization, whether its terms were
 * accepted. The class holds no state of its own; the acceptance lives in PreferenceStore.
 */
package epic.mychart.android.library.utilities;

import java.util.regex.Pattern;

/**
 * Helpers for the organization server addresses the app talks to, and for what the user agreed
 * to with each organization.
 */
public final class RegistrationHelper {

    private static final String KEY_TERMS_ACCEPTED_PREFIX = "Preference_OrgTermsAccepted_";
    private static final Pattern HAS_SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*://");

    private RegistrationHelper() {
    }

    /**
     * Puts a server URL in the form paths are appended to: trimmed, "https://" added when it has
     * no scheme, and trailing slashes removed, so "host/MyChart/ " becomes
     * "https://host/MyChart". Null stays null and blank text becomes "".
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String normalized = url.trim();
        if (normalized.isEmpty()) {
            return normalized;
        }
        if (!HAS_SCHEME.matcher(normalized).find()) {
            normalized = "https://" + normalized;
        }
        while (normalized.endsWith("/") && !normalized.endsWith("://")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /** Stores whether the user accepted the organization's terms and conditions. */
    public static void setTermsAccepted(String organizationId, boolean accepted) {
        // Each organization has its own preference, keyed by the prefix followed by its id.
        PreferenceStore.putBoolean(KEY_TERMS_ACCEPTED_PREFIX + organizationId, accepted);
    }
}
