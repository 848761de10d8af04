/*
 * Shows one test result as the MyChart web page "testresultdetails", with the result id as its
 * only parameter. makeIntent packs the id, title, patient index and Dxr flag. buildWebArgs, called
 * with the user's context, reads them back, while intents from elsewhere may instead carry a ready
 * patient, encounter or organization. buildWebArgs sets the screen title before building the
 * arguments, because the arguments take their title from the screen.
 */
package epic.mychart.android.library.testresults;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.authentication.login.models.MyChartPatient;
import com.brivitra.patientengagement.authentication.login.models.MyChartUser;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.Collections;
import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartWebPageActivity;
import epic.mychart.android.library.general.FeatureFlags;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

/**
 * The details of one test result, as the MyChart page of that result. The extras name the result
 * ("id"), its patient ("patientContext", else the user's patient at "patientIndex"), encounter
 * ("encounterContext"), organization ("fromOrganization") and title ("activityTitle", else
 * "testResultName").
 */
public class TestResultDetailActivity extends MyChartWebPageActivity {

    /**
     * makeIntent never puts a patientContext extra, so its intents always find their patient
     * through this index.
     */
    private static final String EXTRA_PATIENT_INDEX = "patientIndex";
    private static final String EXTRA_ID = "id";
    private static final String EXTRA_TITLE = "activityTitle";
    private static final String EXTRA_SLICER_DICER = "isSlicerDicer";

    /**
     * @param isSlicerDicer whether the result comes from an organization linked as Dxr
     */
    public static Intent makeIntent(Context context, int patientIndex, String id, String title, boolean isSlicerDicer) {
        return new Intent(context, TestResultDetailActivity.class)
                .putExtra(EXTRA_PATIENT_INDEX, patientIndex)
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_SLICER_DICER, isSlicerDicer);
    }

    @Override
    protected MyChartWebArgs buildWebArgs(UserContext userContext) {
        Intent intent = getIntent();
        String id = intent.getStringExtra(EXTRA_ID);
        // Without a result id there is no page to show, so no arguments are built.
        if (id == null) {
            return null;
        }
        String title = intent.getStringExtra(EXTRA_TITLE);
        // The title comes from activityTitle, then testResultName, then the default string
        // resource, in that order.
        setTitle(title != null ? title : intent.hasExtra("testResultName") ? intent.getStringExtra("testResultName") : getString(R.string.wp_test_result_detail_title));

        PatientContext patientContext = intent.getParcelableExtra("patientContext");
        // A PatientContext extra wins. Otherwise the index, which defaults to 0, picks from the
        // current user's patients.
        if (patientContext == null) {
            MyChartUser user = FeatureFlags.getCurrentUser();
            int index = intent.getIntExtra(EXTRA_PATIENT_INDEX, 0);
            List<MyChartPatient> patients = user == null ? Collections.emptyList() : user.getPatientData();
            // With nobody signed in the list is empty, so every index fails here. With two
            // patients, only 0 and 1 pass.
            if (index < 0 || index >= patients.size()) {
                return null;
            }
            patientContext = ContextProvider.get().getPatientContext(WebServer.current, user, patients.get(index));
        }
        EncounterContext encounterContext = intent.getParcelableExtra("encounterContext");

        OrganizationInfo organization = intent.getParcelableExtra("fromOrganization");
        // The Dxr flag overrides the organization's own link type. With neither the flag nor an
        // organization, the type is 0.
        int linkType = intent.getBooleanExtra(EXTRA_SLICER_DICER, false)
                ? PEOrganizationInfo.OrganizationLinkType.Dxr.getValue() : organization == null ? 0 : organization.getOrganizationLinkType();
        // Without a fromOrganization extra the page gets no organization at all, so the link type
        // worked out above is used only when one is present.
        PEOrganizationInfo organizationInfo = organization == null ? null : new PEOrganizationInfo(organization.getOrganizationID(),
                organization.getOrganizationName(), "", linkType, organization.isExternal());
        return new MyChartWebArgs(userContext, patientContext, encounterContext, "testresultdetails",
                Collections.singletonList(new Parameter("id", id)), getTitle().toString(), organizationInfo);
    }
}
