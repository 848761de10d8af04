/*
 * Serves the organization cards on the login screen. It opens an organization's support options
 * dialog, and it reports the notification permission as allowed, refused or not yet asked. Apart
 * from reading the stored prompt flag, which is written elsewhere, both methods hold no state.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.authentication.login.fragments.SupportOptionsFragment;
import com.brivitra.patientengagement.core.permissions.PermissionGroup;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;

/**
 * What the organization cards on the login screen offer: an organization's contact options, and
 * whether the app may alert the user about their organizations.
 */
public final class OrgFavoritesManager {

    /**
     * Fragment tag of the support options dialog in the activity's fragment manager.
     */
    private static final String TAG_CONTACT = "OrgFavoritesManager.contact";
    /** Set once the user was asked to allow notifications. */
    private static final String KEY_NOTIFICATION_PROMPT_SHOWN = "Preference_Show_Notification_Prompt";

    private OrgFavoritesManager() {
    }

    /**
     * Shows the organization's support options (phone, e-mail, FAQ) over the activity. Nothing is
     * shown when the organization has none or the context is not an activity.
     */
    public static void showContact(Context context, IPEPhonebookEntry entry) {
        // getInstance may return no dialog, so null is checked before showing it; the second
        // argument is passed as null.
        SupportOptionsFragment dialog = entry == null ? null : SupportOptionsFragment.getInstance(entry.getOrgId(), null);
        if (dialog != null && context instanceof FragmentActivity) {
            dialog.show(((FragmentActivity) context).getSupportFragmentManager(), TAG_CONTACT);
        }
    }

    /**
     * Whether the app may post notifications: true when allowed; false when refused, or turned
     * off where the system has no permission to ask for; null while the user was not asked yet.
     */
    public static Boolean getPermissionState(Context context) {
        // Enabled notifications count as allowed, whatever the prompt flag says.
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return true;
        }
        // An empty permission group means the system has nothing to ask for, so disabled
        // notifications are final. The same holds once the prompt has been shown.
        if (PermissionGroup.NOTIFICATION.getPermissions().length == 0 || PreferenceStore.getBoolean(KEY_NOTIFICATION_PROMPT_SHOWN, false)) {
            return false;
        }
        // A null result tells the caller to prompt, so it must not be unboxed without a null
        // check.
        return null;
    }
}
