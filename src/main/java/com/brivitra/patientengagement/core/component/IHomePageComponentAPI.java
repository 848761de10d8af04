package com.brivitra.patientengagement.core.component;

import android.content.Context;

import com.brivitra.patientengagement.core.session.UserContext;

/**
 * Component API of the home page.
 */
public interface IHomePageComponentAPI extends IComponentAPI {

    /** Whether the user's organization shows the home page after login. */
    boolean shouldShowHomePage(Context context, UserContext userContext);

    /** Reloads the home page's content, after a web workflow may have changed it. */
    void refreshHomePage(Context context);

    /** Shows the home page's overlay; the push setting row asks for it after each switch change. */
    void showHomePageOverlay(Context context);
}
