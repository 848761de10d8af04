/*
 * Builds and shows AndroidX alert dialogs in one call and returns the dialog already on screen.
 * The resource-id and non-cancelable variants resolve their arguments and funnel into the
 * seven-argument showConfirmDialog, so every two-button dialog is built the same way; the result
 * dialog builds its own single button. Each button click and the dismissal are forwarded to the
 * caller's listener.
 */
package epic.mychart.android.library.dialogs

import android.content.Context
import android.content.DialogInterface
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import epic.mychart.android.library.R

/**
 * Alert dialogs of the app. In the two-button dialogs the first label is the positive button,
 * whose click goes to [DialogButtonListener.onPositiveClick], and the second the negative one.
 */
object DialogHelper {

    /**
     * Callbacks of a two-button dialog. An AlertDialog dismisses itself after a button click, so
     * onDismiss follows either click, and it also arrives alone when a cancelable dialog is
     * cancelled.
     */
    interface DialogButtonListener {
        fun onPositiveClick(di: DialogInterface, which: Int)
        fun onNegativeClick(di: DialogInterface, which: Int)
        fun onDismiss(di: DialogInterface)
    }

    /**
     * Callbacks of the one-button result dialog: there is no negative button, so nothing reports a
     * negative click, and onDismiss follows the positive click.
     */
    interface DialogResultListener {
        fun onPositiveClick(di: DialogInterface, which: Int)
        fun onDismiss(di: DialogInterface)
    }

    /**
     * Same as showConfirmDialog but with string resource ids, each resolved through
     * context.getString before the dialog is built; an unknown id throws at that point.
     */
    @JvmStatic
    fun showButtonDialog(
        context: Context,
        @StringRes title: Int,
        @StringRes message: Int,
        @StringRes positiveButton: Int,
        @StringRes negativeButton: Int,
        cancelable: Boolean,
        listener: DialogButtonListener
    ): AlertDialog = showConfirmDialog(
        context,
        context.getString(title),
        context.getString(message),
        context.getString(positiveButton),
        context.getString(negativeButton),
        cancelable,
        listener
    )

    /** A two-button dialog the user must answer (not cancelable). */
    @JvmStatic
    fun showTwoButtonDialog(
        context: Context,
        title: String,
        message: String,
        positiveButton: String,
        negativeButton: String,
        listener: DialogButtonListener
    ): AlertDialog = showConfirmDialog(context, title, message, positiveButton, negativeButton, false, listener)

    /**
     * Every part is set before show(), which creates and displays the dialog and hands it back.
     * With cancelable false, back does not close it, so only a button ends it; the click and
     * dismiss lambdas hold the listener for the dialog's life.
     */
    @JvmStatic
    fun showConfirmDialog(
        context: Context,
        title: String,
        message: String,
        positiveButton: String,
        negativeButton: String,
        cancelable: Boolean,
        listener: DialogButtonListener
    ): AlertDialog = AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setCancelable(cancelable)
        .setPositiveButton(positiveButton) { di, which -> listener.onPositiveClick(di, which) }
        .setNegativeButton(negativeButton) { di, which -> listener.onNegativeClick(di, which) }
        .setOnDismissListener { listener.onDismiss(it) }
        .show()

    /** The same dialog, which the user may cancel. */
    @JvmStatic
    fun showConfirmDialog(
        context: Context,
        title: String,
        message: String,
        positiveButton: String,
        negativeButton: String,
        listener: DialogButtonListener
    ): AlertDialog = showConfirmDialog(context, title, message, positiveButton, negativeButton, true, listener)

    /**
     * A one-button dialog telling a result. [buttonText] 0 means the standard OK label.
     */
    @JvmStatic
    fun showResultDialog(
        context: Context,
        @StringRes title: Int,
        @StringRes message: Int,
        @StringRes buttonText: Int,
        listener: DialogResultListener
    ): AlertDialog = AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(if (buttonText == 0) R.string.wp_generic_ok else buttonText) { di, which -> listener.onPositiveClick(di, which) }
        .setOnDismissListener { listener.onDismiss(it) }
        .show()
}
