package epic.mychart.android.library.medications;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.FeatureFlags;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * The current patient's medication list, shown from the MyChart "medslist" page. The page
 * arguments are built for the signed-in user when the fragment is first created, so a fragment
 * made before sign-in completes still shows the list.
 */
public class MedicationsFragment extends MyChartWebViewFragment {

    public static MedicationsFragment newInstance() {
        return new MedicationsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        UserContext userContext = ContextProvider.get().getUserContext(WebServer.current, FeatureFlags.getCurrentUser());
        if (getArguments() == null && userContext != null) {
            MyChartWebArgs webArgs = new MyChartWebArgs(userContext,
                    ContextProvider.get().getPatientContext(WebServer.current, FeatureFlags.getCurrentUser(), FeatureFlags.getCurrentPatient()),
                    "medslist", null);
            setArguments(newInstance(webArgs, new MedicationsFragmentManager(), getString(R.string.wp_medications_title), ButtonStyle.NONE).getArguments());
        }
        super.onCreate(savedInstanceState);
    }
}
