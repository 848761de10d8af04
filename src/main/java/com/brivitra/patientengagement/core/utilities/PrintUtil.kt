/*
 * Sends a WebView's page to the Android print service and offers a one-time notice that printing
 * exists. createPrintFragment returns a PrintNoticeFragment only the first time for each user id,
 * and remembers that in private shared preferences under a key built from the user id. The patient
 * overload looks up the current user context and defers to it. printWebView falls back to the
 * toast in showPrintError when the device has no print service, and the same service check gates
 * the notice.
 */
package com.brivitra.patientengagement.core.utilities

import android.content.Context
import android.os.Bundle
import android.print.PrintManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.authentication.login.models.MyChartPatient
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.UserContext
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.general.FeatureFlags

/**
 * Printing of web pages through the Android print framework.
 */
class PrintUtil {

    /** Tells the user once that the page they opened can be printed from its menu. */
    class PrintNoticeFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            TextView(requireContext()).apply {
                setText(R.string.wp_webview_print_notice)
                // 16 dp turned into pixels: on a screen of density 2.0 the padding is 32 px on
                // every side.
                val padding = (16 * resources.displayMetrics.density).toInt()
                setPadding(padding, padding, padding, padding)
            }
    }

    companion object {
        private const val PREFERENCES = "PrintUtil.Preferences"
        private const val NOTICE_SHOWN = "PrintUtil.NoticeShown_"

        /** Hands the page to the print framework as a print job of that name. */
        fun printWebView(context: Context, webView: WebView, jobName: String) {
            // The as? cast yields null when the device has no print service, which leads to the
            // error toast instead of a crash.
            val printManager = context.getSystemService(Context.PRINT_SERVICE) as? PrintManager
            if (printManager == null) {
                showPrintError(context)
                return
            }
            // The adapter is built from the page the WebView currently holds; null attributes
            // leave paper size and the other settings to the system print dialog.
            printManager.print(jobName, webView.createPrintDocumentAdapter(jobName), null)
        }

        /** Whether the session may print: a signed-in user and a print framework on the device. */
        fun isPrintingAvailable(session: FeatureFlags): Boolean =
            session.person != null && MyChartManager.applicationContext?.getSystemService(Context.PRINT_SERVICE) != null

        /**
         * The screen that introduces printing, the first time printing is offered to this user on
         * this device; null afterwards, without a user, or without a print framework.
         */
        fun createPrintFragment(context: Context, userContext: UserContext?): Fragment? {
            val userId = userContext?.user?.identifier ?: return null
            if (context.getSystemService(Context.PRINT_SERVICE) == null) {
                return null
            }
            val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            // Each user has their own flag: an identifier that prints as 42 reads the key
            // PrintUtil.NoticeShown_42, so a second user on the device still sees the notice once.
            if (preferences.getBoolean(NOTICE_SHOWN + userId, false)) {
                return null
            }
            // The flag is written as soon as the fragment is made, before it appears; apply writes
            // to disk in the background, but later reads in this process already see true.
            preferences.edit().putBoolean(NOTICE_SHOWN + userId, true).apply()
            return PrintNoticeFragment()
        }

        /** As above, for the signed-in user while one of their patients is shown. */
        fun createPrintFragment(context: Context, patient: MyChartPatient?): Fragment? {
            if (patient == null) {
                return null
            }
            // The patient only gates the call; the user comes from the provider's current context,
            // and anything that is not a UserContext becomes null, so no notice.
            return createPrintFragment(context, ContextProvider.get().currentContext as? UserContext)
        }

        @JvmStatic
        fun showPrintError(context: Context) {
            Toast.makeText(context, R.string.wp_webview_print_error, Toast.LENGTH_LONG).show()
        }
    }
}
