/*
 * Null-tolerant checks, comparisons and conversions on strings, each a standalone static method
 * with no shared state. Several are thin aliases over others, so isBlank and isNullOrWhiteSpace,
 * or stringsMatch and isEqualIgnoreCase, always give the same answer.
 */
package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;

import androidx.annotation.Nullable;

/**
 * Null-safe string helpers shared by the core, authentication and MyChart modules.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @return True if the text is null or has no characters.
     */
    public static boolean isNullOrEmpty(@Nullable CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * @return True if the text is null, empty, or only whitespace.
     */
    public static boolean isNullOrWhiteSpace(@Nullable CharSequence text) {
        if (text == null) {
            return true;
        }
        // Scans until the first character that Character.isWhitespace rejects: tab, space, newline
        // gives true, while " a" gives false at its second character; an empty text skips the loop
        // and gives true.
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same test as {@link #isNullOrWhiteSpace(CharSequence)}, under the name the web view code uses.
     */
    public static boolean isBlank(@Nullable CharSequence text) {
        return isNullOrWhiteSpace(text);
    }

    /**
     * @return null for null or empty text, otherwise the text unchanged.
     */
    @Nullable
    public static String nullIfEmpty(@Nullable String text) {
        return isNullOrEmpty(text) ? null : text;
    }

    /**
     * Puts text in a form that can be compared: null and blank text become "", anything else is
     * trimmed. So null, "" and "  " all normalize to the same value.
     */
    public static String normalize(@Nullable String text) {
        // Example: "  a b " becomes "a b"; inner spaces stay.
        return isNullOrWhiteSpace(text) ? "" : text.trim();
    }

    /**
     * @return True if both are null or both hold the same characters (case-sensitive).
     */
    public static boolean isEqual(@Nullable String first, @Nullable String second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * @return True if both are null or both hold the same characters, ignoring case.
     */
    public static boolean isEqualIgnoreCase(@Nullable String first, @Nullable String second) {
        return first == null ? second == null : first.equalsIgnoreCase(second);
    }

    /**
     * @return True if both are null, or both are equal (case-sensitive) after trimming.
     */
    public static boolean isEqualTrimmed(@Nullable String first, @Nullable String second) {
        if (first == null || second == null) {
            // With at least one null this compares references, which is true only when both are
            // null; otherwise " x" and "x " match after trimming.
            return first == second;
        }
        return first.trim().equals(second.trim());
    }

    /**
     * Identifier match as used for organization IDs and usernames: null-safe and ignoring case.
     */
    public static boolean stringsMatch(@Nullable String first, @Nullable String second) {
        return isEqualIgnoreCase(first, second);
    }

    /**
     * @return True if str begins with prefix; both must be non-null.
     */
    public static boolean startsWith(@Nullable String str, @Nullable String prefix, boolean ignoreCase) {
        if (str == null || prefix == null) {
            return false;
        }
        // regionMatches returns false when the prefix is longer than str, and an empty prefix
        // always matches; with ignoreCase, "ABC" starts with "ab".
        return str.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    /**
     * @return The text with HTML markup removed and entities decoded; "" for null.
     */
    public static String stripHtml(@Nullable String html) {
        if (html == null) {
            return "";
        }
        // FROM_HTML_MODE_LEGACY turns block elements into line breaks, which trim then drops from
        // the ends; "<b>Hi</b> &amp; you" gives "Hi & you".
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    /**
     * @return The string resource, or "" when the resource does not exist in this build.
     */
    public static String getStringResource(Context context, int resId) {
        try {
            // getString throws Resources.NotFoundException for an id with no string, which becomes
            // "" here instead of reaching the caller.
            return context.getString(resId);
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }
}
