/*
 * Shows the health summary web page in a fragment that can be created with no arguments. onCreate
 * fills in its own arguments before the base class reads them.
 */
package epic.mychart.android.library.healthsummary;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartWebPageActivity;

/**
 * The current patient's health summary MyChart page. It is created without arguments (by class
 * name), so it builds its page arguments for the signed-in user when it is first created.
 */
public class HealthSummaryFragment extends MyChartWebViewFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        MyChartWebArgs webArgs = MyChartWebPageActivity.signedInWebArgs("healthsummary");
        // Existing arguments, whether set by a caller or kept across recreation, win. When
        // signedInWebArgs returns null, the fragment stays without arguments.
        if (getArguments() == null && webArgs != null) {
            setArguments(newInstance(webArgs, new MyChartWebViewFragmentManager(), getString(R.string.wp_health_summary_title), ButtonStyle.NONE).getArguments());
        }
        // super.onCreate runs last, so it sees the arguments set above.
        super.onCreate(savedInstanceState);
    }
}
