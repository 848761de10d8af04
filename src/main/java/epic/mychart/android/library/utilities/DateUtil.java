/*
 * Parses date text from the services and the configuration by trying each pattern of a
 * DateFormatType in turn. Each try uses a strict SimpleDateFormat, and the first pattern that
 * consumes the whole trimmed text wins. The parseDate and parseServerDate helpers only choose
 * which type, or which order of types, to try.
 */
package epic.mychart.android.library.utilities;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the date texts the MyChart services and the app configuration use.
 */
public final class DateUtil {

    /** The text forms of dates; each lists its patterns, tried in order. */
    public enum DateFormatType {
        /** The services' plain date-time, read in the device's zone: "8/14/2026 1:30:00 PM", or a date alone. */
        SERVER_DATE("M/d/yyyy h:mm:ss a", "M/d/yyyy h:mm a", "M/d/yyyy"),
        /** ISO 8601, with or without fraction and zone: "2026-08-14T13:30:00-05:00", "...Z", "2026-08-14". */
        ISO_8601("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS",
                "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mmXXX", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd");

        private final String[] patterns;

        DateFormatType(String... patterns) {
            this.patterns = patterns;
        }
    }

    private DateUtil() {
    }

    /**
     * @return The date, or null for blank text or text in none of the type's patterns. The whole
     * text must match a pattern.
     */
    public static Date parseWithFormat(String text, DateFormatType type) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String trimmed = text.trim();
        for (String pattern : type.patterns) {
            // A new formatter is made for each pattern on every call because SimpleDateFormat is
            // not thread-safe. Locale.US keeps AM and PM readable whatever the device locale.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing rejects out-of-range fields, such as month 13, instead of rolling
            // them over.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            // The index check rejects trailing text. A pattern that matches only the start, such
            // as M/d/yyyy on a date followed by a time, does not count, and the next pattern is
            // tried.
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }

    /** The same as {@link #parseWithFormat}. */
    public static Date parseDate(String text, DateFormatType type) {
        return parseWithFormat(text, type);
    }

    /** A date in either form: ISO 8601 first, then the services' plain form; null if neither fits. */
    public static Date parseDate(String text) {
        Date date = parseWithFormat(text, DateFormatType.ISO_8601);
        // ISO 8601 is tried first. Text that fits neither type gives null.
        return date != null ? date : parseWithFormat(text, DateFormatType.SERVER_DATE);
    }

    /** A date-time in the services' plain form. */
    public static Date parseServerDate(String text) {
        return parseWithFormat(text, DateFormatType.SERVER_DATE);
    }
}
