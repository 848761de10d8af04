package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.graphics.drawable.DrawableCompat;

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
                Drawable tinted = DrawableCompat.wrap(icon.mutate());
                DrawableCompat.setTint(tinted, color);
                item.setIcon(tinted);
            }
        }
    }
}
