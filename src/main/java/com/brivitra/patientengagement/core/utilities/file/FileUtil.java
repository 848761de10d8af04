/*
 * Answers a web page's file input in steps. getChooserTypesForAcceptTypes turns the page's accept
 * types into a set of sources. showChooserTypePicker lets the user pick one and reports it to the
 * activity, asking for the camera permission first when needed, and onRequestPermissionsResult
 * finishes that detour. The caller then builds the intent for the chosen source: a capture intent
 * around a URI from createImageCaptureUri or createVideoCaptureUri, or a chooser intent narrowed
 * by the same accept types.
 */
package com.brivitra.patientengagement.core.utilities.file;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.UserContext;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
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
                // Each entry may itself be a comma-separated list, as in an accept attribute;
                // parts are trimmed and lower-cased before matching.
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
        // Insertion order is kept and becomes the dialog's order: {"image/png, .pdf"} gives
        // ImageTaker, ImageChooser, FileChooser.
        Set<FileChooserType> types = new LinkedHashSet<>();
        if (images || any) {
            types.add(FileChooserType.ImageTaker);
            types.add(FileChooserType.ImageChooser);
        }
        if (videos || any) {
            types.add(FileChooserType.VideoTaker);
            types.add(FileChooserType.VideoChooser);
        }
        // The document picker is always offered, whatever the accept types.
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
        // With a missing listener or user context nothing is reported, so the selection neither
        // goes on nor cancels.
        if (type == null || listener == null || userContext == null) {
            return;
        }
        // An empty result array means the request was interrupted and counts as refused; every
        // permission in the array must be granted.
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

    /**
     * Lets the user pick one of the sources; the activity, which must be a
     * {@link FileChooserTypeSelectionListener}, hears the choice. A camera source first asks for
     * the camera permission, whose answer comes back through
     * {@link #onRequestPermissionsResult} under the type's value.
     */
    public static void showChooserTypePicker(FragmentActivity activity, Set<FileChooserType> types) {
        // The cast throws ClassCastException before any dialog appears if the activity does not
        // implement the listener.
        FileChooserTypeSelectionListener listener = (FileChooserTypeSelectionListener) activity;
        // A list fixes the order, so the dialog's index which maps back to the type behind each
        // label.
        List<FileChooserType> choices = new ArrayList<>(types);
        CharSequence[] labels = new CharSequence[choices.size()];
        for (int i = 0; i < choices.size(); i++) {
            labels[i] = activity.getString(labelOf(choices.get(i)));
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.wp_mychartweb_file_chooser_title)
                .setItems(labels, (dialog, which) -> {
                    FileChooserType type = choices.get(which);
                    // Only camera sources need the permission, and only while it is not granted;
                    // otherwise the choice goes straight to the listener.
                    if (type.usesCamera() && ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, type.getValue());
                    } else {
                        listener.onUserChoseType(type);
                    }
                })
                .setOnCancelListener(dialog -> listener.onUserCanceledTypeSelection())
                .show();
    }

    /** The label of a file source in the chooser. */
    public static int labelOf(FileChooserType type) {
        switch (type) {
            case ImageTaker:
                return R.string.wp_mychartweb_file_chooser_take_photo;
            case ImageChooser:
                return R.string.wp_mychartweb_file_chooser_choose_photo;
            case VideoTaker:
                return R.string.wp_mychartweb_file_chooser_take_video;
            case VideoChooser:
                return R.string.wp_mychartweb_file_chooser_choose_video;
            // FileChooser, and any type not listed above, gets the generic choose-file label.
            default:
                return R.string.wp_mychartweb_file_chooser_choose_file;
        }
    }

    /** A new file in the cache for the camera to write a photo to, shared through the app's file provider; null if none can be made. */
    public static Uri createImageCaptureUri(Context context) {
        return createCaptureUri(context, ".jpg");
    }

    /** As {@link #createImageCaptureUri}, for a video. */
    public static Uri createVideoCaptureUri(Context context) {
        return createCaptureUri(context, ".mp4");
    }

    private static Uri createCaptureUri(Context context, String extension) {
        // The folder under the app's cache is made on first use; if it can be neither found nor
        // made, there is no URI.
        File folder = new File(context.getCacheDir(), "captures");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return null;
        }
        // Only a name is chosen here; the file itself is left for the camera app to write.
        File file = new File(folder, "capture_" + System.currentTimeMillis() + extension);
        try {
            // The authority must match the FileProvider declared for the app, and its paths must
            // cover the captures folder in the cache; otherwise getUriForFile throws
            // IllegalArgumentException and the result is null.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static Intent getImageCaptureIntent(Uri output) {
        return captureIntent(MediaStore.ACTION_IMAGE_CAPTURE, output);
    }

    public static Intent getVideoCaptureIntent(Uri output) {
        return captureIntent(MediaStore.ACTION_VIDEO_CAPTURE, output);
    }

    private static Intent captureIntent(String action, Uri output) {
        Intent intent = new Intent(action);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // EXTRA_OUTPUT tells the camera where to write, and the grant flags give the camera app
        // access to that content URI; the caller keeps output to find the recording.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /** Picks an image of the accepted types (any image when none of them is an image type). */
    public static Intent getImageChooserIntent(String[] acceptTypes) {
        return contentIntent("image/", acceptTypes);
    }

    /** Picks a video of the accepted types (any video when none of them is a video type). */
    public static Intent getVideoChooserIntent(String[] acceptTypes) {
        return contentIntent("video/", acceptTypes);
    }

    /** Picks any openable file. */
    public static Intent getFileChooserIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // CATEGORY_OPENABLE limits results to content that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        return intent;
    }

    private static Intent contentIntent(String prefix, String[] acceptTypes) {
        List<String> mimeTypes = new ArrayList<>();
        if (acceptTypes != null) {
            for (String acceptType : acceptTypes) {
                for (String part : acceptType.split(",")) {
                    String type = part.trim().toLowerCase(Locale.ROOT);
                    // Extensions such as .jpg never match a MIME prefix and are ignored here.
                    if (type.startsWith(prefix)) {
                        mimeTypes.add(type);
                    }
                }
            }
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeTypes.size() == 1 ? mimeTypes.get(0) : prefix + "*");
        if (mimeTypes.size() > 1) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
        }
        return intent;
    }
}
