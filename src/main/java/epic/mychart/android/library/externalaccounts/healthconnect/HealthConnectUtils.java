/*
 * Decides whether Health Connect can be used, reports whether background reading is allowed, asks
 * for its permissions, and turns syncing on or off. Availability comes from the Android version
 * or, before Android 14, from the provider app being installed; the background status combines
 * power saver, the granted permission and a stored flag that requestPermissions sets when it asks.
 * isAvailable and getBackgroundAccessStatus answer false and UNKNOWN while the application context
 * is not set.
 */
package epic.mychart.android.library.externalaccounts.healthconnect;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.activity.ComponentActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.externalaccounts.shared.healthdata.HealthDataStore;
import epic.mychart.android.library.utilities.DeviceSettingsStore;
import epic.mychart.android.library.utilities.PreferenceStore;

/**
 * Health Connect, the device's store of health readings: part of Android from 14 on, an app
 * (com.google.android.apps.healthdata) before. Reading in the background needs its permissions.
 */
public final class HealthConnectUtils {

    private static final String PROVIDER_PACKAGE = "com.google.android.apps.healthdata";
    private static final String PERMISSION_BACKGROUND = "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND";
    /**
     * Asked for in one request, background permission included, so one grant covers all;
     * getBackgroundAccessStatus checks only the background one.
     */
    private static final String[] PERMISSIONS = {
            "android.permission.health.READ_STEPS",
            "android.permission.health.READ_HEART_RATE",
            "android.permission.health.READ_WEIGHT",
            "android.permission.health.READ_BLOOD_PRESSURE",
            "android.permission.health.READ_BLOOD_GLUCOSE",
            PERMISSION_BACKGROUND
    };
    private static final String ACTION_MANAGE_PERMISSIONS = "android.health.connect.action.MANAGE_HEALTH_PERMISSIONS";
    private static final String ACTION_PROVIDER_SETTINGS = "androidx.health.ACTION_HEALTH_CONNECT_SETTINGS";
    /**
     * Set to true once the system request is made; it lets the status tell a refusal from a
     * question never asked.
     */
    private static final String KEY_PERMISSIONS_REQUESTED = "epic.mychart.android.library.healthconnect#PERMISSIONS_REQUESTED";
    /**
     * Identifies this request's result when Android delivers it back to the activity.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 7301;

    private HealthConnectUtils() {
    }

    /** Whether Health Connect is on this device. */
    public static boolean isAvailable() {
        // From Android 14 Health Connect is part of the system, so no package check is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return true;
        }
        Context context = MyChartManager.applicationContext;
        if (context == null) {
            return false;
        }
        try {
            // A missing provider package throws NameNotFoundException, read as not available.
            context.getPackageManager().getPackageInfo(PROVIDER_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Whether readings can be read in the background now, or what stops it. */
    public static HealthConnectBackgroundAccessStatus getBackgroundAccessStatus() {
        Context context = MyChartManager.applicationContext;
        // Without a context or Health Connect nothing can be said, so UNKNOWN.
        if (context == null || !isAvailable()) {
            return HealthConnectBackgroundAccessStatus.UNKNOWN;
        }
        PowerManager powerManager = context.getSystemService(PowerManager.class);
        // Power saver is reported first, even when the permission is granted.
        if (powerManager != null && powerManager.isPowerSaveMode()) {
            return HealthConnectBackgroundAccessStatus.POWER_SAVER_MODE;
        }
        if (ContextCompat.checkSelfPermission(context, PERMISSION_BACKGROUND) == PackageManager.PERMISSION_GRANTED) {
            return HealthConnectBackgroundAccessStatus.GRANTED;
        }
        // Not granted: declined if the request was made before, else never asked; e.g. asked once
        // and refused gives PERMISSION_DECLINED.
        return PreferenceStore.getBoolean(KEY_PERMISSIONS_REQUESTED)
                ? HealthConnectBackgroundAccessStatus.PERMISSION_DECLINED : HealthConnectBackgroundAccessStatus.UNKNOWN;
    }

    /**
     * Asks for the Health Connect permissions. Once they were declined, Android asks no more, so from
     * the notification settings Health Connect's own permission screen opens instead. Before Android
     * 14 the Health Connect app's settings open.
     */
    public static void requestPermissions(ComponentActivity activity, boolean isFromNotificationSettings) {
        if (!isAvailable()) {
            return;
        }
        // Before Android 14 the provider app's settings open, with the intent limited to that
        // package.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            openSettings(activity, new Intent(ACTION_PROVIDER_SETTINGS).setPackage(PROVIDER_PACKAGE));
        } else if (isFromNotificationSettings && getBackgroundAccessStatus() == HealthConnectBackgroundAccessStatus.PERMISSION_DECLINED) {
            // The system will not ask again, so the Health Connect permission screen opens for
            // this app's package.
            openSettings(activity, new Intent(ACTION_MANAGE_PERMISSIONS).putExtra(Intent.EXTRA_PACKAGE_NAME, activity.getPackageName()));
        } else {
            // The flag is stored before asking, so a dismissed prompt also counts as declined in
            // later status checks.
            PreferenceStore.putBoolean(KEY_PERMISSIONS_REQUESTED, true);
            ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE_PERMISSIONS);
        }
    }

    private static void openSettings(ComponentActivity activity, Intent intent) {
        // Starts only when some activity handles the intent, so a missing screen is a silent no-op
        // rather than an ActivityNotFoundException.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
    }

    /** Starts syncing readings to the current organization, or stops it. */
    public static void setSyncEnabled(boolean enabled) {
        // A new store each call; every instance reads the same preferences file.
        HealthDataStore store = new HealthDataStore(MyChartManager.applicationContext);
        if (enabled) {
            store.startSyncing(DeviceSettingsStore.getCurrentOrgId());
        } else {
            store.stopSyncing();
        }
    }
}
