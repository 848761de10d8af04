/*
 * Maps each purpose to its runtime permissions, fixed once from the running Android version when
 * the enum is loaded.
 */
package com.brivitra.patientengagement.core.permissions;

import android.Manifest;
import android.os.Build;

/**
 * Runtime permissions asked for together for one purpose.
 */
public enum PermissionGroup {
    LOCATION(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
    CAMERA(Manifest.permission.CAMERA),
    MICROPHONE(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS),
    /** Posting notifications is a runtime permission from Android 13; before that there is none to ask for. */
    NOTIFICATION(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? new String[]{Manifest.permission.POST_NOTIFICATIONS} : new String[0]);

    private final String[] permissions;

    PermissionGroup(String... permissions) {
        this.permissions = permissions;
    }

    public String[] getPermissions() {
        // Returns a copy, so a caller changing the array leaves the shared one intact; for
        // NOTIFICATION below Android 13 the array is empty.
        return permissions.clone();
    }
}
