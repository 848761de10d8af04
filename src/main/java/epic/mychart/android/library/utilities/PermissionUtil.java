/*
 * Runs runtime permission requests for the app's screens. Callers name a PermissionGroup or web
 * resources. request keeps only the permissions not yet granted and asks for them through
 * MyChartActivity. onResult turns the answer into one PermissionCallback call, first offering the
 * app's settings page when the user chose not to be asked again. registerPermissionLauncher is a
 * separate path for screens that implement Requester; it reports a single all-granted flag to
 * their RequestListener.
 */
package epic.mychart.android.library.utilities;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.permissions.PermissionGroup;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Asks the user for runtime permissions and reports how they answered.
 */
public final class PermissionUtil {

    private PermissionUtil() {
    }

    /** The user's answer to a permission request. */
    public interface PermissionCallback {
        /**
         * Called when at least one permission was refused but the system may still ask for it
         * again.
         */
        void onDenied();

        /** Denied with "don't ask again": the system will not ask any more. */
        void onDeniedPermanently();

        /** The request was closed without an answer. */
        void onCanceled();

        /**
         * Called when every requested permission is granted, including when all of them were
         * already granted and nothing was asked.
         */
        void onGranted();
    }

    /** What to do when the system no longer asks because the user chose "don't ask again". */
    public enum DeniedPermissionBehaviorEnum {
        /** Explain, and offer the app's settings page where the permission can be turned on. */
        SHOW_IF_NEVER_ASK_AGAIN,
        /** Report the denial only. */
        NEVER_SHOW
    }

    /**
     * Asks for the Android permissions that a web page's requested resources (camera,
     * microphone) need. Resources needing none are granted at once.
     */
    public static void requestWebPermissions(Activity activity, String[] webResources, PermissionCallback callback) {
        // A linked set drops permissions that two resources share and keeps them in the order they
        // were first met.
        Set<String> permissions = new LinkedHashSet<>();
        if (webResources != null) {
            for (String resource : webResources) {
                // A resource with no permission group adds nothing.
                PermissionGroup group = com.brivitra.patientengagement.core.permissions.PermissionUtil.getPermissionGroupForWebResource(resource);
                if (group != null) {
                    for (String permission : group.getPermissions()) {
                        permissions.add(permission);
                    }
                }
            }
        }
        // With no permissions gathered, request grants at once; a permanent denial is never
        // explained on this path.
        request(activity, permissions.toArray(new String[0]), DeniedPermissionBehaviorEnum.NEVER_SHOW, 0, 0, callback);
    }

    /**
     * Asks for the permissions of the group.
     *
     * @param titleRes   title of the settings explanation, 0 for none
     * @param messageRes message of the settings explanation, 0 to show none
     */
    public static void requestPermission(MyChartActivity activity, PermissionGroup group, DeniedPermissionBehaviorEnum behavior,
                                         int titleRes, int messageRes, PermissionCallback callback) {
        // titleRes and messageRes matter only with SHOW_IF_NEVER_ASK_AGAIN.
        request(activity, group.getPermissions(), behavior, titleRes, messageRes, callback);
    }

    /** Asks for the permissions of the group; a permanent denial is only reported to the callback. */
    public static void requestPermission(MyChartActivity activity, PermissionGroup group, PermissionCallback callback) {
        requestPermission(activity, group, DeniedPermissionBehaviorEnum.NEVER_SHOW, 0, 0, callback);
    }

    private static void request(Activity activity, String[] permissions, DeniedPermissionBehaviorEnum behavior,
                                int titleRes, int messageRes, PermissionCallback callback) {
        List<String> missing = new ArrayList<>();
        // Permissions already granted are left out, so the system dialog lists only the rest.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            // Nothing is shown to the user in this case.
            callback.onGranted();
            return;
        }
        if (!(activity instanceof MyChartActivity)) {
            // Only the app's own screens can ask; elsewhere the missing permissions stay denied.
            callback.onDenied();
            return;
        }
        ((MyChartActivity) activity).requestPermissions(missing.toArray(new String[0]),
                result -> onResult(activity, result, behavior, titleRes, messageRes, callback));
    }

    private static void onResult(Activity activity, Map<String, Boolean> result, DeniedPermissionBehaviorEnum behavior,
                                 int titleRes, int messageRes, PermissionCallback callback) {
        // A dismissed request gives an empty or missing result, so this is treated as a cancel and
        // not as a denial.
        if (result == null || result.isEmpty()) {
            callback.onCanceled();
            return;
        }
        boolean permanently = false;
        boolean granted = true;
        for (Map.Entry<String, Boolean> answer : result.entrySet()) {
            // A null answer counts as a refusal.
            if (!Boolean.TRUE.equals(answer.getValue())) {
                granted = false;
                // After a refusal, shouldShowRequestPermissionRationale returns false once the
                // user chose not to be asked again, so false here marks the refusal as permanent.
                // One such permission makes the whole answer permanent. For example, camera
                // refused with the box ticked and microphone refused without it sets permanently
                // to true.
                permanently |= !ActivityCompat.shouldShowRequestPermissionRationale(activity, answer.getKey());
            }
        }
        if (granted) {
            callback.onGranted();
        } else if (permanently) {
            // Without a message no dialog is shown, even when SHOW_IF_NEVER_ASK_AGAIN is chosen.
            if (behavior == DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN && messageRes != 0) {
                // OK opens this app's details page in the system settings, where the permission
                // can be switched on; Cancel only closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(messageRes)
                        .setPositiveButton(R.string.wp_generic_ok, (dialog, which) -> activity.startActivity(
                                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", activity.getPackageName(), null))))
                        .setNegativeButton(R.string.wp_generic_cancel, null);
                if (titleRes != 0) {
                    builder.setTitle(titleRes);
                }
                builder.show();
            }
            // The callback runs as soon as the dialog is shown, not after the user answers it.
            callback.onDeniedPermanently();
        } else {
            callback.onDenied();
        }
    }

    /** Told whether all the permissions asked for were granted. */
    public interface RequestListener {
        void onRequestPermissionsResult(boolean allGranted);
    }

    /** A screen that asks for permissions through a launcher it registers. */
    public interface Requester {
        ActivityResultLauncher<Intent> registerLauncher(ActivityResultContract<Intent, ActivityResult> contract,
                                                        ActivityResultCallback<ActivityResult> callback);

        RequestListener getPermissionListener();

        void requestBluetoothWeightScalePermissions(String[] permissions, RequestListener requestPermissionListener);

        ComponentActivity getHostActivity();

        Context getHostContext();
    }

    /** Registers the requester's permission launcher; its answer goes to the requester's listener. */
    public static ActivityResultLauncher<String[]> registerPermissionLauncher(Requester requester) {
        // Only a screen that can register for activity results gets a launcher, so callers must
        // handle null.
        if (!(requester instanceof ActivityResultCaller)) {
            return null;
        }
        // As with any activity result registration, this must happen before the screen is started.
        return ((ActivityResultCaller) requester).registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), results -> {
            // The listener is read when the answer arrives, so it can be set after registration.
            RequestListener listener = requester.getPermissionListener();
            if (listener != null) {
                // An empty result, as from a dismissed request, counts as not granted.
                boolean allGranted = !results.isEmpty();
                for (Boolean granted : results.values()) {
                    // A single refused permission makes allGranted false.
                    allGranted &= Boolean.TRUE.equals(granted);
                }
                listener.onRequestPermissionsResult(allGranted);
            }
        });
    }
}
