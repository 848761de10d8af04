/*
 * A single shared instance clears the app's status-bar alerts. Given an organization, it cancels
 * only the notifications tagged with that organization's identifier; without one, it cancels all
 * of them.
 */
package epic.mychart.android.library.alerts;

import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * The alerts the app shows in the status bar. Each is posted with the identifier of the
 * organization it is about as its tag, so the alerts of one organization can be cleared.
 */
public final class AlertManager {

    private static final AlertManager INSTANCE = new AlertManager();

    private AlertManager() {
    }

    public static AlertManager getInstance() {
        return INSTANCE;
    }

    /** Removes the alerts of alertContext's organization; every alert of the app without one. */
    public void clearAlerts(Context context, UserContext alertContext) {
        // If the system service is missing, nothing is cleared.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        IPEOrganization organization = alertContext == null ? null : alertContext.getOrganization();
        if (organization == null) {
            manager.cancelAll();
            return;
        }
        // Only this app's active notifications are listed. For example, with organization "A",
        // alerts tagged "A" are removed, and untagged alerts or alerts of other organizations
        // stay.
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            if (organization.getIdentifier().equals(notification.getTag())) {
                manager.cancel(notification.getTag(), notification.getId());
            }
        }
    }
}
