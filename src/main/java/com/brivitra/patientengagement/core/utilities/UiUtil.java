/*
 * Two unrelated static helpers. One recolours a menu's icons from the branded theme; the other
 * maps an image name to a bundled drawable, with a fallback, wrapped as a local image source.
 */
package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.DrawableRes;
import androidx.core.graphics.drawable.DrawableCompat;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.LocalImageDataSource;
import com.brivitra.patientengagement.core.session.IPETheme;

/**
 * Helpers for views and menus.
 */
public final class UiUtil {

    private UiUtil() {
    }

    /** Tints the icons of the menu's items with the theme's bar button colour; without a context or theme nothing changes. */
    public static void tintMenuItems(Context context, Menu menu, IPETheme theme) {
        if (context == null || menu == null || theme == null) {
            return;
        }
        int color = theme.getBrandedColor(context, IPETheme.BrandedColor.BAR_BUTTON_COLOR);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null) {
                // mutate gives this icon its own state, so the tint does not spread to other uses
                // of the same drawable; wrap lets DrawableCompat tint it on older API levels too.
                Drawable tinted = DrawableCompat.wrap(icon.mutate());
                DrawableCompat.setTint(tinted, color);
                item.setIcon(tinted);
            }
        }
    }

    /**
     * The app's own image for an image name, such as "_emblem_circlewitharrow": the drawable
     * resource named after it without leading underscores, in lower case. Branded images under
     * the organization's image path come from the server through {@link com.brivitra.patientengagement.core.images.ImageLoader};
     * this gives only local ones.
     *
     * @param fallbackDrawableRes Drawable used when no resource has that name; 0 for none.
     * @return null when neither the name nor the fallback gives a drawable.
     */
    public static IImageDataSource getImageDataSource(Context context, String imageName, String organizationImagePath,
                                                      IImageLoaderListener listener, @DrawableRes int fallbackDrawableRes) {
        int drawableRes = 0;
        if (context != null && imageName != null) {
            // Only leading underscores go: "__Emblem_X" becomes "emblem_x"; Locale.ROOT keeps the
            // lower-casing the same in every device language.
            String name = imageName.replaceFirst("^_+", "").toLowerCase(java.util.Locale.ROOT);
            // getIdentifier returns 0 when no drawable has that name, the same value that means no
            // fallback; a name made only of underscores skips the lookup.
            drawableRes = name.isEmpty() ? 0 : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        }
        // The fallback is used only after the named lookup fails, whether the name was missing,
        // empty or unknown.
        if (drawableRes == 0) {
            drawableRes = fallbackDrawableRes;
        }
        return drawableRes == 0 ? null : new LocalImageDataSource(context, drawableRes);
    }
}
