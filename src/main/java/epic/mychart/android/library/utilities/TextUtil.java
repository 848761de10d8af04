/*
 * Static text helpers with no state. The null and equality tests hand straight off to the core
 * StringUtils methods. Lower-casing and the display cleanup of server text are done here with the
 * JDK's String and regex methods. The private constructor means callers only ever use the static
 * methods.
 */
package epic.mychart.android.library.utilities;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.Locale;

/**
 * Text helpers of the MyChart module. The null-safe tests are the core StringUtils ones.
 */
public final class TextUtil {

    private TextUtil() {
    }

    public static boolean isNullOrEmpty(String text) {
        return StringUtils.isNullOrEmpty(text);
    }

    /**
     * The same test as {@link #isNullOrEmpty(String)}.
     */
    public static boolean isEmpty(String text) {
        return StringUtils.isNullOrEmpty(text);
    }

    public static boolean equalsIgnoreCase(String first, String second) {
        return StringUtils.isEqualIgnoreCase(first, second);
    }

    public static boolean stringsMatch(String first, String second) {
        return StringUtils.stringsMatch(first, second);
    }

    /**
     * Lower-cases with locale-independent rules, so XML element names compare the same in every
     * device language (a Turkish locale would otherwise turn "I" into a dotless "ı").
     */
    public static String toLowerCase(String text) {
        return text == null ? null : text.toLowerCase(Locale.ROOT);
    }

    /**
     * Readies plain text from the server for display: Windows and old Mac line ends become "\n",
     * trailing spaces on each line and blank lines at the start and end are dropped. Null stays null.
     */
    public static String formatText(String text) {
        if (text == null) {
            return null;
        }
        // CRLF is replaced before a lone CR, so a Windows line end becomes one newline rather than
        // two.
        String unified = text.replace("\r\n", "\n").replace('\r', '\n');
        // Trailing spaces are cut first, so space-only lines become empty and fall to the final
        // trim. For example "Hi  \r\n\r\nthere \r\n" becomes "Hi\n\nthere": the inner blank line
        // stays, and only leading newlines and trailing whitespace are cut.
        return unified.replaceAll("[ \t]+\n", "\n").replaceAll("^\n+|\\s+$", "");
    }
}
