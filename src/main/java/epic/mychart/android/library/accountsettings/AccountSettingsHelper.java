package epic.mychart.android.library.accountsettings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.brivitra.patientengagement.authentication.login.models.MyChartUser;
import com.brivitra.patientengagement.core.pushnotifications.IPushTokenProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.WebService;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import epic.mychart.android.library.customobjects.ErrorResponse;
import epic.mychart.android.library.general.FeatureFlags;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.DeviceSettingsStore;

/**
 * Device settings that the account's features depend on, and this device's push registration with
 * the current organization's server.
 */
public final class AccountSettingsHelper {

    private static final String REGISTER_DEVICE = "api/RegisterDevice";
    private static final String UPDATE_DEVICE = "api/UpdateDevice";
    private static final Executor TOKEN_EXECUTOR = Executors.newSingleThreadExecutor();
    private static IPushTokenProvider pushTokenProvider;

    /** The outcome of a device update: refused by the server, not reached, or saved. */
    public interface UpdateDeviceCallback {
        void onFailure(ErrorResponse info);

        void onError();

        void onSuccess();
    }

    /** The server's answer to a device registration or update. */
    static final class DeviceResponse {
        boolean success;
        String registrationId;
        String errorMessage;
    }

    private AccountSettingsHelper() {
    }

    /**
     * Whether location is turned on for the device. When it is off and prompt is set, the
     * device's location settings are opened so the user can turn it on.
     */
    public static boolean checkLocationServicesEnabled(Activity activity, boolean prompt) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = manager != null && manager.isLocationEnabled();
        if (!enabled && prompt) {
            try {
                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            } catch (ActivityNotFoundException e) {
                // No settings screen on this device: location stays off.
            }
        }
        return enabled;
    }

    /** The device's push service; without one, push notifications are not available. */
    public static void setPushTokenProvider(IPushTokenProvider provider) {
        pushTokenProvider = provider;
    }

    public static boolean isPushAvailable() {
        return pushTokenProvider != null;
    }

    /**
     * Gets the push token from the push service and registers this device with the current
     * organization's server, storing the token and the server's id for the device. onComplete runs
     * on the main thread whether or not that worked; the stored device tells.
     *
     * @param detailedNotifications whether notifications may show their content, not only that there is news
     */
    public static void registerDevice(Context context, boolean detailedNotifications, Runnable onComplete) {
        Context appContext = context.getApplicationContext();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        IPushTokenProvider provider = pushTokenProvider;
        TOKEN_EXECUTOR.execute(() -> {
            String token = provider == null ? null : provider.getPushToken(appContext);
            WebService<DeviceResponse> service = StringUtils.isNullOrEmpty(token) ? null : createService(REGISTER_DEVICE);
            if (service == null) {
                mainHandler.post(onComplete);
                return;
            }
            service.addParameter("pushToken", token);
            service.addParameter("platform", "Android");
            service.addParameter("detailedNotifications", detailedNotifications);
            service.setCompleteListener(response -> {
                if (response != null && response.success && !StringUtils.isNullOrEmpty(response.registrationId)) {
                    DeviceSettingsStore.setPushRegistration(token, response.registrationId);
                }
                onComplete.run();
            });
            service.setErrorListener(exception -> onComplete.run());
            service.run();
        });
    }

    /**
     * Sends the device's push token and push status to the current organization's server.
     *
     * @param detailedNotifications whether notifications may show their content, not only that there is news
     */
    public static void updateDevice(Device device, boolean detailedNotifications, UpdateDeviceCallback callback) {
        WebService<DeviceResponse> service = createService(UPDATE_DEVICE);
        if (service == null) {
            callback.onError();
            return;
        }
        service.addParameter("registrationId", device.getRegistrationId());
        service.addParameter("pushToken", device.getPushToken());
        service.addParameter("pushEnabled", device.getPnStatus() == Device.PnStatus.ON);
        service.addParameter("detailedNotifications", detailedNotifications);
        service.setCompleteListener(response -> {
            if (response != null && response.success) {
                callback.onSuccess();
            } else {
                callback.onFailure(new ErrorResponse(response == null ? null : response.errorMessage));
            }
        });
        service.setErrorListener(exception -> callback.onError());
        service.run();
    }

    /** A JSON POST of the call to the current organization's server for the signed-in user; null without one. */
    private static WebService<DeviceResponse> createService(String call) {
        WebServer organization = WebServer.current;
        MyChartUser user = FeatureFlags.getCurrentUser();
        if (organization == null || StringUtils.isNullOrEmpty(organization.getUrl()) || user == null) {
            return null;
        }
        WebService<DeviceResponse> service = WebService.jsonPost(organization.getUrl().replaceAll("/+$", "") + "/" + call, DeviceResponse.class);
        service.addParameter("userId", user.getAccountId());
        return service;
    }
}
