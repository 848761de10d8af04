package epic.mychart.android.library.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Simple alert dialogs whose answers go to a listener.
 */
public final class DialogHelper {

    private DialogHelper() {
    }

    /** Hears the buttons of a dialog, and its dismissal however it was closed. */
    public interface DialogButtonListener {
        void onPositiveClick(DialogInterface dialog, int which);

        void onNegativeClick(DialogInterface dialog, int which);

        void onDismiss(DialogInterface dialog);
    }

    /** A dialog asking the user to confirm, with a positive and a negative button. */
    public static AlertDialog showConfirmationDialog(Context context, String title, String message, String positive,
                                                     String negative, DialogButtonListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, listener::onPositiveClick)
                .setNegativeButton(negative, listener::onNegativeClick)
                .setOnDismissListener(listener::onDismiss)
                .show();
    }
}
