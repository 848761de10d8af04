package epic.mychart.android.library.healthsummary;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.FeatureFlags;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * The current patient's health summary MyChart page. It is created without arguments (by class
 * name), so it builds its page arguments for the signed-in user when it is first created.
 */
public class HealthSummaryFragment extends MyChartWebViewFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        UserContext userContext = ContextProvider.get().getUserContext(WebServer.current, FeatureFlags.getCurrentUser());
        if (getArguments() == null && userContext != null) {
            MyChartWebArgs webArgs = new MyChartWebArgs(userContext,
                    ContextProvider.get().getPatientContext(WebServer.current, FeatureFlags.getCurrentUser(), FeatureFlags.getCurrentPatient()),
                    "healthsummary", null);
            setArguments(newInstance(webArgs, new MyChartWebViewFragmentManager(), getString(R.string.wp_health_summary_title), ButtonStyle.NONE).getArguments());
        }
        super.onCreate(savedInstanceState);
    }
}
