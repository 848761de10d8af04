/*
 * The app hands its own disclosure UI to the library through this interface. The answer comes back
 * later through DisclosureCallback, not through the return value.
 */
package epic.mychart.android.library.api.interfaces.listeners;

import android.content.Context;

/**
 * Set by the app to show its own prominent disclosure before the app asks for permissions.
 */
public interface IWPProminentDisclosureListener {

    /**
     * Shows the disclosure for the permissions and reports the user's answer to the callback.
     *
     * @return false when the app shows no disclosure for these permissions
     */
    boolean handleProminentDisclosure(Context context, String[] permissions, DisclosureCallback callback);

    /**
     * Called with the user's answer; accepted is false when the user declined.
     */
    interface DisclosureCallback {
        void onDisclosureCompleted(boolean accepted);
    }
}
