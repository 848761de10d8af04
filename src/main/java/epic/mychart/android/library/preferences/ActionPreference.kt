/*
 * Performs the side effect behind each action preference, choosing it by the preference key in
 * handleClick. The About and tool-tip keys open a dialog fragment, the three cache keys clear
 * WebView cache data and show a short toast, and the theme editor key starts an activity. Showing
 * a dialog or starting the activity needs an AppCompatActivity, so with any other context those
 * keys do nothing. Cache clearing works with any context. Keys not listed are ignored.
 */
package epic.mychart.android.library.preferences

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.brivitra.patientengagement.core.mychartweb.cache.WebViewDeepCache
import com.brivitra.patientengagement.core.session.theme.override.SiteWideThemeOverrideActivity
import com.brivitra.patientengagement.core.utilities.ToastUtil
import com.brivitra.patientengagement.core.utilities.tooltips.ToolTipSelectorFragment

/**
 * Subclass of [BasePreference] that assigns keys to the class for each of the action preference options.
 */
open class ActionPreference(
    key: MyChartPreference,
    resId: Int,
    subtitleResId: Int? = null,
    showInList: Boolean = true,
    isEnabled: Boolean = true,
    isAvailable: Boolean = true
) : BasePreference(key, resId, subtitleResId, showInList, isEnabled, isAvailable) {

    /**
     * Performs the side effect for this action preference when it is clicked.
     *
     * Dialogs and activities are only launched when [context] is an [AppCompatActivity].
     */
    open fun handleClick(context: Context) {
        // The empty else branch means toggle and custom-value keys reach this method without
        // effect, so calling it on them is harmless.
        when (key) {
            MyChartPreference.About -> {
                if (context is AppCompatActivity) {
                    // supportFragmentManager exists only on AppCompatActivity, which is why the
                    // type check guards this call; "about" is the fragment tag.
                    AboutDialogFragment.newInstance().show(
                        context.supportFragmentManager, "about"
                    )
                }
            }
            MyChartPreference.ToolTips -> {
                if (context is AppCompatActivity) {
                    val fragmentManager = context.supportFragmentManager
                    val fragment = ToolTipSelectorFragment.newInstance()
                    fragment.show(fragmentManager, "tool tips")
                }
            }
            MyChartPreference.ClearWebViewCache -> {
                // Unlike the two branches below, this one calls clearAll rather than a single
                // layer's clear method; the toast confirms the call with fixed English text.
                WebViewDeepCache.clearAll()
                ToastUtil.makeText(context, "Cleared WebView Cache", Toast.LENGTH_SHORT).show()
            }
            MyChartPreference.ClearRamWebViewCache -> {
                WebViewDeepCache.clearRamCache()
                ToastUtil.makeText(context, "Cleared Ram WebView Cache", Toast.LENGTH_SHORT).show()
            }
            MyChartPreference.ClearDiscWebViewCache -> {
                WebViewDeepCache.clearDiscCache()
                ToastUtil.makeText(context, "Cleared Disc WebView Cache", Toast.LENGTH_SHORT).show()
            }
            MyChartPreference.OpenSiteWideThemeEditor -> {
                if (context is AppCompatActivity) {
                    // This explicit intent names the editor activity, and it is started from the
                    // same activity that handled the click.
                    val intent = Intent(context, SiteWideThemeOverrideActivity::class.java)
                    context.startActivity(intent)
                }
            }
            else -> {}
        }
    }

}
