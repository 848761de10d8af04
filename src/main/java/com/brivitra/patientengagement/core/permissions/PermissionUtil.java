/*
 * Turns a web page's request for the camera or microphone into a grant limited to resources whose
 * Android permissions the app already holds. Nothing here asks the user for a permission.
 * grantAllowedPermissions maps each requested resource to a PermissionGroup and checks every
 * permission of that group.
 */
package com.brivitra.patientengagement.core.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers a web page's request for devices with the Android permissions the app holds.
 */
public final class PermissionUtil {

    private PermissionUtil() {
    }

    /** The Android permissions a web resource needs, or null for a resource the app never grants. */
    public static PermissionGroup getPermissionGroupForWebResource(String resource) {
        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
            return PermissionGroup.CAMERA;
        }
        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
            return PermissionGroup.MICROPHONE;
        }
        // Any other resource, such as protected media or MIDI, has no group and so is never part
        // of a grant.
        return null;
    }

    /** Whether every permission of the group is held. */
    /** Whether every one of the permissions is granted. */
    public static boolean hasPermissions(Context context, String[] permissions) {
        // An empty array passes because the loop never runs; a single missing permission is enough
        // to return false.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every permission of the group must be held: MICROPHONE needs both RECORD_AUDIO and
     * MODIFY_AUDIO_SETTINGS, and an empty group passes.
     */
    public static boolean hasPermissions(Activity activity, PermissionGroup group) {
        for (String permission : group.getPermissions()) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Grants the page the requested resources whose Android permissions are held; when none
     * are, the request is denied.
     */
    public static void grantAllowedPermissions(Activity activity, PermissionRequest request) {
        List<String> granted = new ArrayList<>();
        for (String resource : request.getResources()) {
            PermissionGroup group = getPermissionGroupForWebResource(resource);
            // For example, if a page asks for video and audio while only the camera is allowed,
            // video alone is granted and audio is left out.
            if (group != null && hasPermissions(activity, group)) {
                granted.add(resource);
            }
        }
        if (granted.isEmpty()) {
            request.deny();
        } else {
            request.grant(granted.toArray(new String[0]));
        }
    }
}
