/*
 * Switches detailed push notifications for this device through AccountSettingsHelper. It writes
 * the new status to DeviceSettingsStore first and restores the earlier status if the server side
 * fails. The caller learns the outcome only through the callback, and exactly one of onSuccess or
 * onFailure runs for each request.
 */
package epic.mychart.android.library.pushnotifications;

import android.content.Context;

import com.brivitra.patientengagement.core.pushnotifications.IEnableDetailedPushCallback;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.accountsettings.AccountSettingsHelper;
import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.customobjects.ErrorResponse;
import epic.mychart.android.library.utilities.DeviceSettingsStore;

/**
 * This device's detailed push notifications (those that show their content) with the signed-in
 * user's organization.
 */
public final class PushNotificationRegistrar {

    private PushNotificationRegistrar() {
    }

    /**
     * Turns detailed push notifications on or off. A device the server has not registered yet is
     * registered when turning on; a registered one is updated. On failure the stored push status
     * is put back. Fails at once without a signed-in user or a push service.
     */
    public static void enableDetailedPush(Context context, UserContext userContext, boolean enable, IEnableDetailedPushCallback callback) {
        // This early exit leaves the stored push status untouched.
        if (userContext == null || !AccountSettingsHelper.isPushAvailable()) {
            callback.onFailure();
            return;
        }
        Device device = DeviceSettingsStore.getDevice();
        Device.PnStatus previous = device.getPnStatus();
        // Set before any server call, so the stored status already shows the requested value while
        // the request is pending; previous, read just above, is what a failure puts back.
        DeviceSettingsStore.setPushStatus(enable ? Device.PnStatus.ON : Device.PnStatus.OFF);
        // A device lacking either its push token or its registration id counts as not registered
        // with the server.
        if (StringUtils.isNullOrEmpty(device.getPushToken()) || StringUtils.isNullOrEmpty(device.getRegistrationId())) {
            // Turning off an unregistered device needs no server call: the local OFF status is the
            // whole change.
            if (!enable) {
                callback.onSuccess();
                return;
            }
            AccountSettingsHelper.registerDevice(context, true, () -> {
                // Success is judged by whether registration left a registration id in the store,
                // not by the callback being called.
                if (StringUtils.isNullOrEmpty(DeviceSettingsStore.getDevice().getRegistrationId())) {
                    DeviceSettingsStore.setPushStatus(previous);
                    callback.onFailure();
                } else {
                    callback.onSuccess();
                }
            });
            return;
        }
        // The device is read from the store again, after its status was changed above.
        AccountSettingsHelper.updateDevice(DeviceSettingsStore.getDevice(), enable, new AccountSettingsHelper.UpdateDeviceCallback() {
            @Override
            public void onFailure(ErrorResponse info) {
                // Both failure paths end the same way, by restoring the previous status.
                onError();
            }

            @Override
            public void onError() {
                DeviceSettingsStore.setPushStatus(previous);
                callback.onFailure();
            }

            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
        });
    }
}
