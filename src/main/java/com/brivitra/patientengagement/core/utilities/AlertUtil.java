/*
 * Builds alert dialogs from a fragment whose fields hold the title, message, theme and up to three
 * buttons. A caller gets the fragment from createAlertDialog or makeAlertDialog, sets buttons
 * through its setters, and then shows it. onCreateDialog reads the fields at that point, so every
 * setter must run before the dialog is created. Button text colours are set in a show listener,
 * because an AlertDialog's buttons exist only once it is shown.
 */
package com.brivitra.patientengagement.core.utilities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.session.IPETheme;

/**
 * Alert dialogs kept in a DialogFragment, so they survive while their activity is rebuilt.
 */
public final class AlertUtil {

    private AlertUtil() {
    }

    /** A dialog with a title, a message and up to two buttons tinted with the theme's color. */
    public static class AlertDialogFragment extends DialogFragment {
        private CharSequence title;
        private CharSequence message;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private String neutralText;
        private DialogInterface.OnClickListener neutralListener;
        private boolean positiveIsDestructive;
        /**
         * A null theme leaves the button colours at the platform default.
         */
        private IPETheme theme;

        public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
        }

        /** A null listener only dismisses the dialog. */
        public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
        }

        public void setNeutralButton(String text, DialogInterface.OnClickListener listener) {
            neutralText = text;
            neutralListener = listener;
        }

        /** The positive button, drawn in red: it confirms an action that removes something. */
        public void setDestructiveButton(String text, DialogInterface.OnClickListener listener) {
            // This shares the positive slot, so a later setPositiveButton call replaces the text
            // and listener but leaves the red flag set.
            setPositiveButton(text, listener);
            positiveIsDestructive = true;
        }

        /** A positive "OK" button; a null listener only dismisses the dialog. */
        public void setOkButton(Context context, DialogInterface.OnClickListener listener) {
            // The label is the platform's own OK string, read from the given context.
            setPositiveButton(context.getString(android.R.string.ok), listener);
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setTitle(title).setMessage(message);
            // A button whose text is null is not added, so the dialog can end up with no buttons
            // at all.
            if (positiveText != null) {
                builder.setPositiveButton(positiveText, positiveListener);
            }
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, negativeListener);
            }
            if (neutralText != null) {
                builder.setNeutralButton(neutralText, neutralListener);
            }
            AlertDialog dialog = builder.create();
            // Destructive takes precedence over the theme: the positive button turns red and the
            // negative button is left uncoloured.
            if (positiveIsDestructive) {
                dialog.setOnShowListener(shown -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED));
            } else if (theme != null) {
                dialog.setOnShowListener(shown -> {
                    // The tint is read each time the dialog shows, from the theme object held by
                    // the fragment.
                    int color = theme.getBrandedColor(requireContext(), IPETheme.BrandedColor.TINT_COLOR);
                    // The null checks cover buttons that were never set; the neutral button is not
                    // tinted.
                    if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color);
                    }
                    if (dialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
                    }
                });
            }
            return dialog;
        }
    }

    public static AlertDialogFragment makeAlertDialog(FragmentActivity activity, IPETheme theme, String title, String message, boolean cancelable) {
        // Only delegates, passing the activity on as the context.
        return createAlertDialog(activity, theme, title, message, cancelable);
    }

    public static AlertDialogFragment createAlertDialog(Context context, IPETheme theme, String title, String message, boolean cancelable) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.title = title;
        fragment.message = message;
        fragment.theme = theme;
        // Cancelability is kept by the fragment and applied to the dialog it shows.
        fragment.setCancelable(cancelable);
        return fragment;
    }
}
