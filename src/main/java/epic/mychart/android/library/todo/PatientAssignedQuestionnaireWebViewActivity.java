/*
 * Opens a questionnaire assigned to the current patient as the MyChart page "questionnaire".
 * makeIntent stores the instance id, encounter csn and new-service flag as string extras.
 * buildWebArgs copies each one that is present into a page parameter of the same name and uses the
 * patient context that FeatureFlags holds.
 */
package epic.mychart.android.library.todo;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartWebPageActivity;
import epic.mychart.android.library.general.FeatureFlags;

/**
 * A questionnaire assigned to the current patient, filled in on its MyChart page. The extras
 * given are sent to the page as parameters of the same names.
 */
public class PatientAssignedQuestionnaireWebViewActivity extends MyChartWebPageActivity {

    private static final String EXTRA_INSTANCE_ID = "instanceid";
    private static final String EXTRA_CSN = "csn";
    private static final String EXTRA_IS_NEW_SERVICE = "isnewservice";

    /**
     * @param instanceId   the questionnaire's instance
     * @param csn          the encounter it belongs to, or null
     * @param isNewService the server's flag for the newer questionnaire service, passed on to the page
     */
    public static Intent makeIntent(Context context, String instanceId, String csn, String isNewService) {
        return new Intent(context, PatientAssignedQuestionnaireWebViewActivity.class)
                .putExtra(EXTRA_INSTANCE_ID, instanceId)
                .putExtra(EXTRA_CSN, csn)
                .putExtra(EXTRA_IS_NEW_SERVICE, isNewService);
    }

    @Override
    protected MyChartWebArgs buildWebArgs(UserContext userContext) {
        // Without an instance id there is no questionnaire to open, so no arguments are built.
        if (getIntent().getStringExtra(EXTRA_INSTANCE_ID) == null) {
            return null;
        }
        setTitle(getString(R.string.wp_questionnaire_title));
        List<Parameter> parameters = new ArrayList<>();
        // Parameters follow a fixed order: instanceid, csn, isnewservice. A null extra, such as a
        // missing csn, is left out rather than sent empty.
        for (String name : new String[]{EXTRA_INSTANCE_ID, EXTRA_CSN, EXTRA_IS_NEW_SERVICE}) {
            String value = getIntent().getStringExtra(name);
            if (value != null) {
                parameters.add(new Parameter(name, value));
            }
        }
        return new MyChartWebArgs(userContext, FeatureFlags.getPatientContext(), "questionnaire", parameters);
    }
}
