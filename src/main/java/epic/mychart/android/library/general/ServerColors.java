/*
 * Picks a server's bar and tint colours: its theme colour when it has a real one, else the
 * matching colour of the server's branded theme, resolved with the held context.
 */
package epic.mychart.android.library.general;

import android.content.Context;
import android.graphics.Color;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.color.ColorConverter;

import epic.mychart.android.library.general.theme.BrandedTheme;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * The colours a server's options give (its THEMECOLOR). A server without a theme colour, which
 * reads as opaque white, takes the colours of its branded theme.
 */
public class ServerColors {

    private final Context context;
    private final WebServer server;

    public ServerColors(Context context, WebServer server) {
        this.context = context;
        this.server = server;
    }

    public int getPrimaryColor() {
        // The primary and bar colours both take the theme colour unchanged.
        return hasThemeColor() ? server.getThemeColor() : themeColor(IPETheme.BrandedColor.TINT_COLOR);
    }

    public int getBarTintColor() {
        return hasThemeColor() ? server.getThemeColor() : themeColor(IPETheme.BrandedColor.BAR_TINT_COLOR);
    }

    public int getStatusBarTintColor() {
        if (hasThemeColor()) {
            // The theme colour is turned into HSL and darkened, so a lightness of 0.5 becomes 0.4.
            return BrandedTheme.getStatusBarColor(ColorConverter.convertColor(server.getThemeColor()));
        }
        return themeColor(IPETheme.BrandedColor.STATUS_BAR_TINT_COLOR);
    }

    private boolean hasThemeColor() {
        int themeColor = server.getThemeColor();
        // 0 and opaque white both mean the server set no theme colour, as in
        // BrandedTheme.applyThemeColor.
        return themeColor != 0 && themeColor != Color.WHITE;
    }

    private int themeColor(IPETheme.BrandedColor color) {
        return server.getBrandTheme().resolveBrandedColor(context, color);
    }
}
