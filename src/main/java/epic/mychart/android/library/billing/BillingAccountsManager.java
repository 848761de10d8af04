/*
 * Intercepts URL loads in the billing accounts web page. A hierarchical URL whose workflow step is
 * complete-and-close reloads the other web views and closes this page; every other URL gets the
 * default handling.
 */
package epic.mychart.android.library.billing;

import android.net.Uri;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.mychartweb.WebViewUtil;

/**
 * The billing accounts page. When a payment workflow asks to complete and close, the screen closes
 * and the other open MyChart pages reload, since the balances they show have changed.
 */
public class BillingAccountsManager extends MyChartWebViewFragmentManager {

    @Override
    public boolean shouldOverrideUrlLoading(MyChartWebViewFragment fragment, Uri url, boolean isExternalBrowserUrl) {
        // Only hierarchical URLs reach fromUrl; an opaque one such as a mailto: address goes
        // straight to the default handling.
        if (url != null && url.isHierarchical() && MyChartWebWorkflowStep.fromUrl(url) == MyChartWebWorkflowStep.COMPLETE_AND_CLOSE) {
            // Without a context there is nothing to reload with, but the page still closes below.
            if (fragment.getContext() != null) {
                WebViewUtil.reloadWebViews(fragment.getContext());
            }
            // The other views have just been reloaded, so this page closes without a reload of its
            // own. Returning true tells the web view not to load the URL.
            closeWithoutReload(fragment);
            return true;
        }
        return super.shouldOverrideUrlLoading(fragment, url, isExternalBrowserUrl);
    }
}
