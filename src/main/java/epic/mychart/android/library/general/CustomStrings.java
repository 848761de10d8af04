/*
 * Keeps a process-wide table of organization wording per label type and resolves each label from
 * it, falling back to the label's string resource. setCustomStrings replaces the table; getString
 * and getFormattedString read it, and getFormattedString also fills in named placeholders.
 */
package epic.mychart.android.library.general;

import android.content.Context;

import androidx.annotation.StringRes;

import com.brivitra.patientengagement.core.session.IPEOrganization;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import epic.mychart.android.library.R;

/**
 * Labels an organization may word its own way. The organization's wording, once loaded, wins over
 * the app's string resource for the label.
 */
public final class CustomStrings {

    public enum StringType {
        /**
         * Each constant names its fallback string resource; getStringType matches constants to
         * organization strings by exact, case-sensitive name, so a constant must be spelled as its
         * OrganizationCustomString.
         */
        EVISIT_TITLE(R.string.wp_custom_string_evisit_title);

        @StringRes
        private final int defaultResId;

        StringType(@StringRes int defaultResId) {
            this.defaultResId = defaultResId;
        }

        /**
         * The label type of the same name as {@code organizationCustomString}, or null when there is
         * none.
         */
        public static StringType getStringType(IPEOrganization.OrganizationCustomString organizationCustomString) {
            if (organizationCustomString == null) {
                return null;
            }
            for (StringType type : values()) {
                if (type.name().equals(organizationCustomString.name())) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * ConcurrentHashMap lets any thread read while another replaces the wording; it rejects null
     * keys and values, which setCustomStrings filters out.
     */
    private static final Map<StringType, String> organizationStrings = new ConcurrentHashMap<>();

    private CustomStrings() {
    }

    /**
     * Replaces the loaded organization wording. Blank values are left out, so their labels keep
     * the app's wording; null clears all.
     */
    public static void setCustomStrings(Map<StringType, String> strings) {
        // Cleared first, so a label missing from the new map goes back to the app's wording.
        organizationStrings.clear();
        if (strings == null) {
            return;
        }
        for (Map.Entry<StringType, String> entry : strings.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null && !entry.getValue().trim().isEmpty()) {
                organizationStrings.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** The label for {@code type}; an empty string for a null type. */
    public static String getString(Context context, StringType type) {
        if (type == null) {
            return "";
        }
        String organizationString = organizationStrings.get(type);
        return organizationString != null ? organizationString : context.getString(type.defaultResId);
    }

    /** The label for {@code type} with each "{name}" in it replaced by the value of name in {@code injectedParams}. */
    public static String getFormattedString(Context context, StringType type, Map<String, String> injectedParams) {
        String text = getString(context, type);
        if (injectedParams == null) {
            return text;
        }
        // Entries are applied one after another, so a value that itself contains "{key}" may be
        // replaced by a later entry.
        for (Map.Entry<String, String> param : injectedParams.entrySet()) {
            if (param.getKey() != null) {
                // Example: "Visit {name}" with name mapped to "Ann" becomes "Visit Ann"; a null
                // value erases the placeholder, and a placeholder with no entry stays as written.
                text = text.replace("{" + param.getKey() + "}", param.getValue() == null ? "" : param.getValue());
            }
        }
        return text;
    }
}
