/*
 * Thin wrappers over Toast.makeText that swap in the application context; the caller still calls
 * show() on the returned toast.
 */
package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts shown with the application context, so they outlive the screen that showed them.
 */
public final class ToastUtil {

    private ToastUtil() {
    }

    public static Toast makeText(Context context, int resId, int duration) {
        // Holding only the application context keeps the toast from referencing a finishing
        // activity.
        return Toast.makeText(context.getApplicationContext(), resId, duration);
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context.getApplicationContext(), text, duration);
    }
}
