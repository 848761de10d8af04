/*
 * At process start it stores itself in static fields and registers component APIs with the shared
 * provider under their keys. Other parts then look those APIs up by key. One bridge object serves
 * two keys. The application also holds the prominent-disclosure listener that the app sets through
 * it.
 */
package epic.mychart.android.library.api.classes;

import android.app.Application;

import com.brivitra.patientengagement.authentication.AuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;

import epic.mychart.android.library.api.interfaces.listeners.IWPProminentDisclosureListener;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.deeplink.DeepLinkComponentAPI;
import epic.mychart.android.library.homepage.HomePageComponentAPI;
import epic.mychart.android.library.mychartnow.MyChartNowComponentAPI;
import epic.mychart.android.library.onboarding.OnboardingComponentAPI;
import epic.mychart.android.library.utilities.MyChartRefComponentAPI;

/**
 * The application class of apps built on the library.
 */
public class WPAPIApplication extends Application {

    /**
     * Set in onCreate and null before it runs.
     */
    private static WPAPIApplication application;

    private IWPProminentDisclosureListener prominentDisclosureListener;

    /** The running application, or null before it was created. */
    public static WPAPIApplication getApplication() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any component API is built or registered.
        application = this;
        MyChartManager.application = this;
        MyChartManager.applicationContext = this;
        ComponentAPIProvider provider = ComponentAPIProvider.getInstance();
        // Registered under two keys, so both lookups return this same instance.
        MyChartRefComponentAPI hostBridge = new MyChartRefComponentAPI();
        provider.registerComponentAPI(ComponentAPIKey.MyChartRef, hostBridge);
        provider.registerComponentAPI(ComponentAPIKey.Application, hostBridge);
        // The authentication API is the only one built with the application.
        provider.registerComponentAPI(ComponentAPIKey.Authentication, new AuthenticationComponentAPI(this));
        provider.registerComponentAPI(ComponentAPIKey.Onboarding, new OnboardingComponentAPI());
        provider.registerComponentAPI(ComponentAPIKey.HomePage, new HomePageComponentAPI());
        provider.registerComponentAPI(ComponentAPIKey.DeepLinkManager, new DeepLinkComponentAPI());
        provider.registerComponentAPI(ComponentAPIKey.MyChartNow, new MyChartNowComponentAPI());
    }

    /** The listener that shows the app's prominent disclosures, or null when the app set none. */
    public IWPProminentDisclosureListener getProminentDisclosureListener() {
        return prominentDisclosureListener;
    }

    /**
     * Passing null clears the listener.
     */
    public void setProminentDisclosureListener(IWPProminentDisclosureListener listener) {
        prominentDisclosureListener = listener;
    }
}
