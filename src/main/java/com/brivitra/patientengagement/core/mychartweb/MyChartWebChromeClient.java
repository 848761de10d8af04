/*
 * Drives file uploads from the page's file inputs through a short exchange with
 * MyChartWebViewFragment. onShowFileChooser stores the WebView's callback and the chooser params
 * as the single pending upload, then either picks the only source or shows a list. choose then
 * either asks the fragment for the camera permission or tells it which source the user took. The
 * fragment asks getUploadIntent for an intent and hands the outcome to onFileReceived, or calls
 * cancelUpload. Both answering paths clear the pending upload before they answer.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.utilities.file.FileChooserType;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The chrome client of {@link MyChartWebViewFragment}: it answers the page's file inputs (the
 * user picks a source, the fragment starts its activity and hands the result back here) and
 * reports page titles to the fragment's manager.
 */
public class MyChartWebChromeClient extends WebChromeClient {

    /**
     * The fragment supplies the context and the manager, asks for permissions and receives the
     * user's choice.
     */
    private final MyChartWebViewFragment fragment;
    /**
     * Non-null only while an upload waits for an answer; at most one upload is pending at a time.
     */
    private ValueCallback<Uri[]> pendingCallback;
    private FileChooserParams pendingParams;

    public MyChartWebChromeClient(MyChartWebViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        // The manager can be null; the title is then not reported.
        MyChartWebViewFragmentManager manager = fragment.getWebViewFragmentManager();
        if (manager != null) {
            manager.onTitleChanged(fragment, title);
        }
    }

    /**
     * A file input asks for a file: one possible source is used at once, several are offered in
     * a list. A camera source first asks for the camera permission.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        Context context = fragment.getContext();
        if (context == null) {
            // Returning false means this client will not invoke the callback, and nothing is
            // stored.
            return false;
        }
        // An earlier upload that is still waiting is answered with null first, so its callback is
        // not left unanswered when a new one replaces it.
        cancelUpload();
        pendingCallback = filePathCallback;
        pendingParams = fileChooserParams;

        // FileUtil turns the accept types into sources. The result is copied, so the dialog's
        // click handler indexes a fixed list.
        List<FileChooserType> types = new ArrayList<>(FileUtil.getChooserTypesForAcceptTypes(
                fileChooserParams == null ? null : fileChooserParams.getAcceptTypes()));
        // Exactly one source skips the dialog; any other count, zero included, goes on to the
        // dialog.
        if (types.size() == 1) {
            choose(context, types.get(0));
            return true;
        }
        CharSequence[] labels = new CharSequence[types.size()];
        for (int i = 0; i < types.size(); i++) {
            labels[i] = context.getString(FileUtil.labelOf(types.get(i)));
        }
        // A cancelled dialog is reported to the fragment; this class does not answer the pending
        // callback at that point.
        new AlertDialog.Builder(context)
                .setTitle(R.string.wp_mychartweb_file_chooser_title)
                .setItems(labels, (dialog, which) -> choose(context, types.get(which)))
                .setOnCancelListener(dialog -> fragment.onUserCanceledTypeSelection())
                .show();
        return true;
    }

    private void choose(Context context, FileChooserType type) {
        if (type.usesCamera() && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The source's value is used as the request code, so the permission result tells which
            // source was asked for.
            fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, type.getValue());
        } else {
            fragment.onUserChoseType(type);
        }
    }

    /** The activity intent that supplies a file of this type, or null when no file is awaited. */
    public Intent getUploadIntent(FileChooserType type) {
        // Without a pending upload there is nothing to return files to.
        if (pendingCallback == null) {
            return null;
        }
        // Only MODE_OPEN_MULTIPLE lets the content pickers return several items.
        boolean multiple = pendingParams != null && pendingParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
        switch (type) {
            case ImageTaker:
                // The camera intents get no output URI, so a photo comes back only as the data
                // extra that onFileReceived saves.
                return new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            case VideoTaker:
                return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            case ImageChooser:
                return contentIntent("image/*", multiple);
            case VideoChooser:
                return contentIntent("video/*", multiple);
            default:
                // Any other source uses the WebView's own intent for the input's accept types, or
                // any openable file when no params were given.
                return pendingParams != null ? pendingParams.createIntent() : contentIntent("*/*", multiple);
        }
    }

    private static Intent contentIntent(String mimeType, boolean multiple) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        return intent;
    }

    /**
     * Hands the chosen files to the page: the picked URIs, or for a photo taken without a URI the
     * thumbnail the camera returned, saved as a JPEG in the cache.
     */
    public void onFileReceived(FileChooserType type, Intent data) {
        // Read into a local first, because clearPending below nulls the field before the page is
        // answered.
        ValueCallback<Uri[]> callback = pendingCallback;
        if (callback == null) {
            return;
        }
        List<Uri> uris = new ArrayList<>();
        if (data != null) {
            // ClipData is checked first, so a multiple pick is taken whole and getData is then
            // ignored.
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    uris.add(data.getClipData().getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            } else if (type == FileChooserType.ImageTaker && data.getExtras() != null
                    && data.getExtras().get("data") instanceof Bitmap) {
                // Only the camera's photo source falls back to the Bitmap in the data extra; a
                // failed save leaves the list empty.
                Uri saved = saveBitmap((Bitmap) data.getExtras().get("data"));
                if (saved != null) {
                    uris.add(saved);
                }
            }
        }
        clearPending();
        // An empty list is sent as null, as for a cancelled upload.
        callback.onReceiveValue(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
    }

    private Uri saveBitmap(Bitmap bitmap) {
        Context context = fragment.getContext();
        if (context == null) {
            return null;
        }
        // The current time in milliseconds keeps the file names apart; nothing here deletes the
        // file afterwards.
        File file = new File(context.getCacheDir(), "upload_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Written as JPEG at quality 90 out of 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return Uri.fromFile(file);
        } catch (IOException e) {
            return null;
        }
    }

    /** Tells the page that no file was chosen, so its file input can be used again. */
    public void cancelUpload() {
        ValueCallback<Uri[]> callback = pendingCallback;
        // The field is cleared before the callback runs, so a new chooser opened from inside the
        // callback is not wiped out.
        clearPending();
        if (callback != null) {
            callback.onReceiveValue(null);
        }
    }

    private void clearPending() {
        pendingCallback = null;
        pendingParams = null;
    }
}
