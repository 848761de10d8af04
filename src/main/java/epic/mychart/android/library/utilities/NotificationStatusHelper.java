/*
 * Parses hex colors sent by organizations and shows the toast for a failed push notification
 * update. Both methods are stateless.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.ToastUtil;

import epic.mychart.android.library.R;

/**
 * Helpers for showing status with organization colors.
 */
public final class NotificationStatusHelper {

    private NotificationStatusHelper() {
    }

    /**
     * Parses a hex color as organizations send it, "AARRGGBB" or "RRGGBB" with or without a
     * leading '#', into an ARGB int. Six digits mean fully opaque: "336699" and "ff336699" both
     * give 0xff336699.
     *
     * @throws IllegalArgumentException if the text is not a six- or eight-digit hex color.
     */
    public static int parseColor(String color) {
        String hex = color.trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        if (hex.length() == 6) {
            hex = "ff" + hex;
        }
        if (hex.length() != 8) {
            throw new IllegalArgumentException("Not a hex color: " + color);
        }
        // The text is parsed as a long because eight hex digits can exceed the int range. The cast
        // keeps the low 32 bits, so "ff336699" (4281558681) becomes the negative int -13408615.
        // Non-hex digits make parseLong throw NumberFormatException, which is itself an
        // IllegalArgumentException.
        return (int) Long.parseLong(hex, 16);
    }

    /** Tells the user that the push notification setting could not be changed on the server. */
    public static void notifyFailure(Context context) {
        ToastUtil.makeText(context, R.string.wp_pn_update_failed, Toast.LENGTH_LONG).show();
    }
}
