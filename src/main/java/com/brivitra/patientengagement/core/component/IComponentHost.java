/*
 * Calls a component screen makes on whatever hosts it. They change the host's header, toolbar,
 * progress, title and status, and ask it to show or close screens; navigateTo leaves how a
 * fragment is shown to its NavigationType.
 */
package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

/**
 * The activity or parent fragment that shows component screens: its header, title, progress and
 * navigation between screens.
 */
public interface IComponentHost {

    /** Expands or collapses the host's header. */
    void setHeaderExpanded(boolean expanded);

    /** Shows the fragment in the way the navigation type asks for. */
    void navigateTo(Fragment fragment, NavigationType navigationType);

    /** Closes the screen shown in the fragment container with this id. */
    void closeComponent(int fragmentId);

    /** Shows or hides the host's own toolbar, for screens that draw their own top bar. */
    void setToolbarVisible(boolean visible);

    /** Shows or hides the host's progress indicator. */
    void setProgressVisible(boolean visible);

    /**
     * Sets the text of the host's title.
     */
    void setTitle(String title);

    /** Shows a status line from the screen, such as a page's progress text. */
    void updateStatus(String status);
}
