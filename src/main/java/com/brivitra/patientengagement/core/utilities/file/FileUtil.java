package com.brivitra.patientengagement.core.utilities.file;

import android.content.pm.PackageManager;

import com.brivitra.patientengagement.core.session.UserContext;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Helpers for answering a web page's file input.
 */
public final class FileUtil {

    /** Hears which source the user picked for a file input. */
    public interface FileChooserTypeSelectionListener {

        void onUserCanceledTypeSelection();

        void onUserChoseType(FileChooserType type);
    }

    private FileUtil() {
    }

    /**
     * The sources that can supply files of the accepted MIME types or extensions: camera and
     * gallery for images and videos, plus the document picker. No accept types accept anything.
     */
    public static Set<FileChooserType> getChooserTypesForAcceptTypes(String[] acceptTypes) {
        boolean images = false;
        boolean videos = false;
        boolean any = acceptTypes == null || acceptTypes.length == 0;
        if (acceptTypes != null) {
            for (String acceptType : acceptTypes) {
                for (String part : acceptType.split(",")) {
                    String type = part.trim().toLowerCase(Locale.ROOT);
                    if (type.isEmpty() || type.equals("*/*")) {
                        any = true;
                    } else if (type.startsWith("image/") || type.matches("\\.(jpe?g|png|gif|heic|bmp|webp)")) {
                        images = true;
                    } else if (type.startsWith("video/") || type.matches("\\.(mp4|mov|3gp|webm)")) {
                        videos = true;
                    }
                }
            }
        }
        Set<FileChooserType> types = new LinkedHashSet<>();
        if (images || any) {
            types.add(FileChooserType.ImageTaker);
            types.add(FileChooserType.ImageChooser);
        }
        if (videos || any) {
            types.add(FileChooserType.VideoTaker);
            types.add(FileChooserType.VideoChooser);
        }
        types.add(FileChooserType.FileChooser);
        return types;
    }

    /**
     * Answers the camera permission request made for a chooser type (its value is the request
     * code): granted goes on with that type, refused cancels the selection. Other request codes
     * are not ours and are ignored.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  FileChooserTypeSelectionListener listener, UserContext userContext) {
        FileChooserType type = FileChooserType.fromValue(requestCode);
        if (type == null || listener == null || userContext == null) {
            return;
        }
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            listener.onUserChoseType(type);
        } else {
            listener.onUserCanceledTypeSelection();
        }
    }
}
