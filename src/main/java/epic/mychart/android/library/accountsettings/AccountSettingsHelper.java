/*
 * Static helpers for device settings, push and biometric login, and the three device calls to the
 * organization's server. registerDevice, registerDeviceLogin and updateDevice all build their
 * request through createService. createService targets WebServer.current for the current user and
 * returns null when either is missing. Server answers reach each caller's callback on the main
 * thread through WebService. pushTokenProvider is process-wide state that setPushTokenProvider
 * sets and that the push checks and registerDevice read. The logo download runs as an AsyncTask,
 * and biometric setup is handed to BiometricSetupHelper with three callbacks.
 */
package epic.mychart.android.library.accountsettings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.brivitra.patientengagement.authentication.login.models.MyChartUser;
import com.brivitra.patientengagement.core.pushnotifications.IPushTokenProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.WebService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import kotlin.Unit;

import epic.mychart.android.library.customobjects.ErrorResponse;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.FeatureFlags;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.DeviceSettingsStore;

/**
 * Device settings that the account's features depend on, and this device's push registration with
 * the current organization's server.
 */
public final class AccountSettingsHelper {

    /**
     * Relative call paths; createService appends each one to the organization URL after a single
     * slash.
     */
    private static final String REGISTER_DEVICE = "api/RegisterDevice";
    private static final String UPDATE_DEVICE = "api/UpdateDevice";
    private static final String REGISTER_DEVICE_LOGIN = "api/RegisterDeviceLogin";
    /**
     * A single thread, so getPushToken never runs on the caller's thread, and queued registrations
     * fetch their tokens one at a time, in order.
     */
    private static final Executor TOKEN_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Null means there is no push service.
     */
    private static IPushTokenProvider pushTokenProvider;

    /** The outcome of a device update: refused by the server, not reached, or saved. */
    public interface UpdateDeviceCallback {
        void onFailure(ErrorResponse info);

        void onError();

        void onSuccess();
    }

    /** The outcome of turning on biometric login: failed, declined by the user, or on. */
    public interface BiometricCallback {
        void onError(ErrorResponse error);

        void onDeclined();

        void onSuccess();
    }

    /** Gets an organization's logo once it is downloaded and cached. */
    public interface LogoDownloadListener {
        void onLogoDownloaded(String orgId, Bitmap logo);
    }

    /** The server's answer to a device registration or update. */
    static final class DeviceResponse {
        boolean success;
        String registrationId;
        String deviceToken;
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
        // A missing location service counts as off.
        boolean enabled = manager != null && manager.isLocationEnabled();
        if (!enabled && prompt) {
            try {
                // startActivity does not wait for the user, so the returned value is the state
                // before the prompt; callers must check again when the user comes back.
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
        // Only tells that a provider is set, not that a token can be had.
        return pushTokenProvider != null;
    }

    /** Whether this device can get push notifications: there is a push service and the system lets the app notify. */
    public static boolean areNotificationsSupported() {
        Context context = MyChartManager.applicationContext;
        // A null application context gives false. The last check is false when the user or the
        // system has blocked the app's notifications.
        return isPushAvailable() && context != null && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /** Whether the current organization allows secondary login and it is not turned off on this device. */
    public static boolean isSecondaryLoginEnabled() {
        // With no current organization the result is false, and the device store is not read.
        return WebServer.current != null && WebServer.current.isSecondaryLoginEnabled() && !DeviceSettingsStore.isSecondaryLoginTurnedOff();
    }

    /** The cache file of the organization's logo. */
    public static File getLogoFile(Context context, String orgId) {
        // One file per organization id, for example id "123" gives org_logo_123.png. It lives in
        // the cache directory, which the system may clear.
        return new File(context.getCacheDir(), "org_logo_" + orgId + ".png");
    }

    /**
     * Downloads the organization's logo into the cache (see getLogoFile). The listener, if any, gets
     * the logo on the main thread, or null when it could not be had.
     */
    @SuppressWarnings("deprecation")
    public static AsyncTask<Void, Void, Bitmap> startDownloadTask(String orgId, String logoUrl, LogoDownloadListener listener) {
        // Read once when the task is made; a null context makes the task finish with a null logo.
        Context context = MyChartManager.applicationContext;
        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                // These early nulls still reach onPostExecute, so the listener gets null unless
                // the task is cancelled.
                if (context == null || StringUtils.isNullOrWhiteSpace(orgId) || StringUtils.isNullOrWhiteSpace(logoUrl)) {
                    return null;
                }
                try (InputStream in = new URL(logoUrl).openStream()) {
                    Bitmap logo = BitmapFactory.decodeStream(in);
                    // If the task was cancelled meanwhile, the cache is not written. AsyncTask
                    // then calls onCancelled instead of onPostExecute, so the listener is not
                    // called.
                    if (logo != null && !isCancelled()) {
                        try (OutputStream out = new FileOutputStream(getLogoFile(context, orgId))) {
                            // The quality value is ignored for lossless PNG; an existing file for
                            // the id is overwritten.
                            logo.compress(Bitmap.CompressFormat.PNG, 100, out);
                        }
                    }
                    return logo;
                } catch (IOException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap logo) {
                if (listener != null) {
                    listener.onLogoDownloaded(orgId, logo);
                }
            }
        };
        // execute must be called on the main thread and runs tasks one at a time on AsyncTask's
        // serial executor. The returned task lets the caller cancel it.
        task.execute();
        return task;
    }

    /**
     * Turns on biometric login for the organization with the biometric prompt. When it is on
     * already, nothing is asked unless replaceExisting is set.
     */
    public static void enableBiometricLogin(String orgId, boolean replaceExisting, BiometricCallback callback) {
        Context context = MyChartManager.applicationContext;
        // Fails at once, without the prompt, with an ErrorResponse built from null.
        if (context == null || StringUtils.isNullOrWhiteSpace(orgId)) {
            callback.onError(new ErrorResponse(null));
            return;
        }
        // Already on and not to be replaced: reports success with no prompt.
        if (!replaceExisting && DeviceSettingsStore.isBiometricLoginEnabled(orgId)) {
            callback.onSuccess();
            return;
        }
        // The first lambda reports an error with no detail, and the second passes on the setup's
        // ErrorResponse. The third decides the outcome from the stored flag.
        BiometricSetupHelper.startSetup(context, () -> notifyBiometricError(callback, null), error -> notifyBiometricError(callback, error),
                () -> notifyBiometricFinished(callback, orgId));
    }

    /**
     * Returns Unit.INSTANCE so the lambdas above are Kotlin functions returning Unit.
     */
    private static Unit notifyBiometricError(BiometricCallback callback, ErrorResponse error) {
        callback.onError(error);
        return Unit.INSTANCE;
    }

    private static Unit notifyBiometricFinished(BiometricCallback callback, String orgId) {
        // Finishing alone does not say whether the user agreed; the stored flag for orgId does, so
        // setup must have stored it by then.
        if (DeviceSettingsStore.isBiometricLoginEnabled(orgId)) {
            callback.onSuccess();
        } else {
            callback.onDeclined();
        }
        return Unit.INSTANCE;
    }

    /**
     * Gets the push token from the push service and registers this device with the current
     * organization's server, storing the token and the server's id for the device. onComplete runs
     * on the main thread whether or not that worked; the stored device tells.
     *
     * @param detailedNotifications whether notifications may show their content, not only that there is news
     */
    public static void registerDevice(Context context, boolean detailedNotifications, Runnable onComplete) {
        // The background task holds the application context, not the caller's Activity.
        Context appContext = context.getApplicationContext();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Copied here, so the task uses the provider set at call time even if another is set
        // before it runs.
        IPushTokenProvider provider = pushTokenProvider;
        TOKEN_EXECUTOR.execute(() -> {
            // No provider, or an empty token, means no server call. onComplete is still posted to
            // the main thread, where the WebService listeners below also run.
            String token = provider == null ? null : provider.getPushToken(appContext);
            WebService<DeviceResponse> service = StringUtils.isNullOrEmpty(token) ? null : createService(REGISTER_DEVICE);
            if (service == null) {
                mainHandler.post(onComplete);
                return;
            }
            service.addParameter("pushToken", token);
            service.addParameter("platform", "Android");
            // A boxed Boolean, which Gson writes as true or false.
            service.addParameter("detailedNotifications", detailedNotifications);
            service.setCompleteListener(response -> {
                // Stored only on success with a non-empty id; otherwise the registration stored
                // before stays as it was.
                if (response != null && response.success && !StringUtils.isNullOrEmpty(response.registrationId)) {
                    DeviceSettingsStore.setPushRegistration(token, response.registrationId);
                }
                onComplete.run();
            });
            // Any network, HTTP or parsing failure still runs onComplete and leaves the stored
            // registration unchanged.
            service.setErrorListener(exception -> onComplete.run());
            // run only queues the call on WebService's pool, so the token thread is free at once.
            service.run();
        });
    }

    /**
     * Asks the current organization's server for a device token that signs its user in on this
     * device, and stores it. onComplete runs whether or not that worked.
     */
    public static void registerDeviceLogin(Runnable onComplete) {
        WebService<DeviceResponse> service = createService(REGISTER_DEVICE_LOGIN);
        if (service == null) {
            // Unlike registerDevice, this path runs onComplete at once on the caller's thread.
            onComplete.run();
            return;
        }
        // Read now, so the token is stored under the organization and user that were current when
        // the call was made, even if they change before the answer.
        String orgId = WebServer.current.getOrgId();
        String username = FeatureFlags.getCurrentUser().getUsername();
        service.setCompleteListener(response -> {
            // Stored only on success with a non-empty token.
            if (response != null && response.success && !StringUtils.isNullOrEmpty(response.deviceToken)) {
                DeviceSettingsStore.setDeviceLoginToken(orgId, username, response.deviceToken);
            }
            onComplete.run();
        });
        service.setErrorListener(exception -> onComplete.run());
        service.run();
    }

    /**
     * Sends the device's push token and push status to the current organization's server.
     *
     * @param detailedNotifications whether notifications may show their content, not only that there is news
     */
    public static void updateDevice(Device device, boolean detailedNotifications, UpdateDeviceCallback callback) {
        WebService<DeviceResponse> service = createService(UPDATE_DEVICE);
        if (service == null) {
            // With no organization or user, onError runs at once on the caller's thread and is not
            // posted.
            callback.onError();
            return;
        }
        service.addParameter("registrationId", device.getRegistrationId());
        service.addParameter("pushToken", device.getPushToken());
        // True only for PnStatus.ON; any other status sends false.
        service.addParameter("pushEnabled", device.getPnStatus() == Device.PnStatus.ON);
        service.addParameter("detailedNotifications", detailedNotifications);
        service.setCompleteListener(response -> {
            // An empty answer body gives a null response, which counts as a refusal. onFailure
            // then gets an ErrorResponse built from null, and otherwise one built from the
            // server's errorMessage.
            if (response != null && response.success) {
                callback.onSuccess();
            } else {
                callback.onFailure(new ErrorResponse(response == null ? null : response.errorMessage));
            }
        });
        // Transport, HTTP and parsing failures all map to onError, without the exception.
        service.setErrorListener(exception -> callback.onError());
        service.run();
    }

    /** A JSON POST of the call to the current organization's server for the signed-in user; null without one. */
    private static WebService<DeviceResponse> createService(String call) {
        WebServer organization = WebServer.current;
        MyChartUser user = FeatureFlags.getCurrentUser();
        // An empty URL counts as no organization, since no call address can be built from it.
        if (organization == null || StringUtils.isNullOrEmpty(organization.getUrl()) || user == null) {
            return null;
        }
        // Trailing slashes are stripped and then exactly one is added: a URL ending in "/app//"
        // with "api/UpdateDevice" gives one ending in "/app/api/UpdateDevice".
        WebService<DeviceResponse> service = WebService.jsonPost(organization.getUrl().replaceAll("/+$", "") + "/" + call, DeviceResponse.class);
        // userId is put in first, so it leads the JSON body; a caller parameter named userId would
        // replace its value.
        service.addParameter("userId", user.getAccountId());
        return service;
    }
}
