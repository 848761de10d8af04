/*
 * Intercepts URL loads in the medication list web view to catch the complete-and-close workflow
 * step, and passes every other URL to the base handling.
 */
package epic.mychart.android.library.medications;

import android.net.Uri;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;

/**
 * The medication list page, which is a main screen of its own: a workflow started from it (such
 * as a refill request) that asks to complete and close loads the list again instead of
 * closing the screen.
 */
public class MedicationsFragmentManager extends MyChartWebViewFragmentManager {

    @Override
    public boolean shouldOverrideUrlLoading(MyChartWebViewFragment fragment, Uri url, boolean isExternalBrowserUrl) {
        // Opaque URIs, such as a mailto: link, fail isHierarchical and go straight to the base
        // handling.
        if (url != null && url.isHierarchical() && MyChartWebWorkflowStep.fromUrl(url) == MyChartWebWorkflowStep.COMPLETE_AND_CLOSE) {
            WebView webView = fragment.getWebView();
            WebBackForwardList history = webView == null ? null : webView.copyBackForwardList();
            // Index 0 of the back-forward list is the first page the view loaded, so loading it
            // returns to the list. With an empty history nothing is loaded.
            if (history != null && history.getSize() > 0) {
                webView.loadUrl(history.getItemAtIndex(0).getUrl());
            }
            // Returning true stops the WebView from loading the complete-and-close URL, even when
            // nothing was reloaded.
            return true;
        }
        return super.shouldOverrideUrlLoading(fragment, url, isExternalBrowserUrl);
    }
}
