package epic.mychart.android.library.api.classes;

import android.app.Application;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;

import epic.mychart.android.library.api.interfaces.listeners.IWPProminentDisclosureListener;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.MyChartRefComponentAPI;

/**
 * The application class of apps built on the library.
 */
public class WPAPIApplication extends Application {

    private static WPAPIApplication application;

    private IWPProminentDisclosureListener prominentDisclosureListener;

    /** The running application, or null before it was created. */
    public static WPAPIApplication getApplication() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        MyChartManager.application = this;
        MyChartManager.applicationContext = this;
        ComponentAPIProvider provider = ComponentAPIProvider.getInstance();
        MyChartRefComponentAPI hostBridge = new MyChartRefComponentAPI();
        provider.registerComponentAPI(ComponentAPIKey.MyChartRef, hostBridge);
        provider.registerComponentAPI(ComponentAPIKey.Application, hostBridge);
    }

    /** The listener that shows the app's prominent disclosures, or null when the app set none. */
    public IWPProminentDisclosureListener getProminentDisclosureListener() {
        return prominentDisclosureListener;
    }

    public void setProminentDisclosureListener(IWPProminentDisclosureListener listener) {
        prominentDisclosureListener = listener;
    }
}
