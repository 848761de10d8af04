/*
 * A static-only facade over the session's sign-in status, and the private constructor keeps it
 * from being instantiated.
 */
package epic.mychart.android.library.api.classes;

import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus;
import epic.mychart.android.library.general.FeatureFlags;

/**
 * The public face of the signed-in user's session.
 */
public final class WPAPIUserManager {

    private WPAPIUserManager() {
    }

    /**
     * @return How far the current user has signed in, as the session (FeatureFlags) tracks it.
     */
    public static WPAPIAuthenticationStatus getAuthenticationStatus() {
        return FeatureFlags.getAuthenticationStatus();
    }
}
