package epic.mychart.android.library.general;

import android.content.Context;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;

import epic.mychart.android.library.api.enums.WPAPIDeepLinkExecuteResult;

/**
 * Runs epichttp:// deep links through the app's deep-link component.
 */
public final class DeepLinkManager {

    private DeepLinkManager() {
    }

    public static WPAPIDeepLinkExecuteResult execute(Context context, String url) {
        IDeepLinkComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if (api == null || context == null) {
            return WPAPIDeepLinkExecuteResult.ExecuteFailed;
        }
        return api.tryOpenUrl(context, url) ? WPAPIDeepLinkExecuteResult.ExecuteSuccess : WPAPIDeepLinkExecuteResult.UnknownFeature;
    }
}
