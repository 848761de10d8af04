/*
 * Shows a yes/no dialog built from its argument bundle, so it can be recreated with the same
 * action, URI and download details. The download variant names the file in its message; the other
 * asks about leaving for another app. Yes goes to onConfirmed, which finds the listener through
 * the target fragment, so callers must set a target fragment that implements Listener before
 * showing the dialog.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.os.BundleCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.R;

/**
 * Asks before a page leaves the app: to open a link in another app, or to download a file. A yes
 * goes to the target fragment's {@link Listener}.
 */
public class ExternalJumpDialogFragment extends DialogFragment {

    public enum Action {
        LAUNCH_APP,
        DOWNLOAD_FILE
    }

    /** Hears the user's yes. */
    public interface Listener {
        void onExternalJumpAction(Action action, Uri uri, FileDownloadArgs args);
    }

    private static final String KEY_ACTION = "ExternalJumpDialogFragment.KEY_ACTION";
    private static final String KEY_URI = "ExternalJumpDialogFragment.KEY_URI";
    private static final String KEY_ARGS = "ExternalJumpDialogFragment.KEY_ARGS";

    public static ExternalJumpDialogFragment newInstance(Action action, Uri uri, @Nullable FileDownloadArgs args) {
        ExternalJumpDialogFragment fragment = new ExternalJumpDialogFragment();
        Bundle bundle = new Bundle();
        // Stored by name and read back with valueOf, so the string must match a constant exactly
        // or onCreateDialog throws.
        bundle.putString(KEY_ACTION, action.name());
        bundle.putParcelable(KEY_URI, uri);
        // A null args is allowed; it comes back as null.
        bundle.putParcelable(KEY_ARGS, args);
        fragment.setArguments(bundle);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle bundle = requireArguments();
        Action action = Action.valueOf(bundle.getString(KEY_ACTION));
        Uri uri = BundleCompat.getParcelable(bundle, KEY_URI, Uri.class);
        FileDownloadArgs args = BundleCompat.getParcelable(bundle, KEY_ARGS, FileDownloadArgs.class);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setNegativeButton(R.string.wp_mychartweb_external_jump_no, null)
                .setPositiveButton(R.string.wp_mychartweb_external_jump_yes, (dialog, which) -> onConfirmed(action, uri, args));
        if (action == Action.DOWNLOAD_FILE) {
            // The name is guessed from the URL alone; without args the message shows an empty
            // name.
            String fileName = args == null ? "" : URLUtil.guessFileName(args.getUrl(), null, null);
            builder.setTitle(R.string.wp_mychartweb_download_title)
                    .setMessage(getString(R.string.wp_mychartweb_download_message, fileName));
        } else {
            builder.setTitle(R.string.wp_mychartweb_external_jump_title)
                    .setMessage(R.string.wp_mychartweb_external_jump_message);
        }
        return builder.create();
    }

    @SuppressWarnings("deprecation")
    private void onConfirmed(Action action, Uri uri, FileDownloadArgs args) {
        Fragment target = getTargetFragment();
        // Without a target fragment, or with one that is not a Listener, a yes does nothing beyond
        // closing the dialog.
        if (target instanceof Listener) {
            ((Listener) target).onExternalJumpAction(action, uri, args);
        }
    }
}
