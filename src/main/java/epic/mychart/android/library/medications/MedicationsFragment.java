/*
 * Fragment that shows the medication list web page. It fills in its own arguments in onCreate and
 * hands navigation to MedicationsFragmentManager.
 */
package epic.mychart.android.library.medications;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartWebPageActivity;

/**
 * The current patient's medication list, shown from the MyChart "medslist" page. The page
 * arguments are built for the signed-in user when the fragment is first created, so a fragment
 * made before sign-in completes still shows the list.
 */
public class MedicationsFragment extends MyChartWebViewFragment {

    /**
     * Returns a fragment without arguments; onCreate supplies them.
     */
    public static MedicationsFragment newInstance() {
        return new MedicationsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        MyChartWebArgs webArgs = MyChartWebPageActivity.signedInWebArgs("medslist");
        // Arguments already present, for example after recreation, are kept. A null webArgs leaves
        // the fragment without any.
        if (getArguments() == null && webArgs != null) {
            // The custom manager is what turns a workflow's complete-and-close step into a reload
            // of the list.
            setArguments(newInstance(webArgs, new MedicationsFragmentManager(), getString(R.string.wp_medications_title), ButtonStyle.NONE).getArguments());
        }
        super.onCreate(savedInstanceState);
    }
}
