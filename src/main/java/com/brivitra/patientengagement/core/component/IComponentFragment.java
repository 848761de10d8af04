/*
 * Lets a host drive a component screen: back presses, window insets and refreshes. The back-press
 * defaults chain together, since shouldInterceptBackPress returns consumesBackPress, so an
 * implementation need only answer that, and canGoBack allows going back unless overridden.
 */
package com.brivitra.patientengagement.core.component;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

/**
 * A screen of a component shown inside an {@link IComponentHost}. The host forwards back presses
 * and window insets to it.
 */
public interface IComponentFragment {

    /** Handles a back press; true when it was handled here. */
    boolean handleBackPressed();

    /** Whether this screen handles back presses itself rather than leaving them to the host. */
    boolean consumesBackPress();

    /** Pads the view by the system bars, so its content is not drawn under them. */
    default void onApplyInsets(WindowInsetsCompat insets, View view) {
        // Only the system bar insets are used, not the keyboard or a display cutout.
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
    }

    /** Redraws the screen's content; a screen that loads data reloads it instead. */
    default void refreshContent() {
        // Only a Fragment has a view to redraw; any other implementation makes this a no-op.
        if (this instanceof androidx.fragment.app.Fragment) {
            View view = ((androidx.fragment.app.Fragment) this).getView();
            // getView is null before the view is created or after it is destroyed, when there is
            // nothing to redraw.
            if (view != null) {
                view.invalidate();
            }
        }
    }

    /** Whether the host should pass back presses here before handling them; by default when the screen consumes them. */
    default boolean shouldInterceptBackPress() {
        return consumesBackPress();
    }

    /** Whether the host may go back from this screen. */
    default boolean canGoBack() {
        return true;
    }
}
