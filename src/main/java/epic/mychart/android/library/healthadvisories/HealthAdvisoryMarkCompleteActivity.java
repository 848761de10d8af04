/*
 * Opens a web page where one health-maintenance topic is marked complete. The page is driven
 * entirely by intent extras. makeIntent writes four string extras. buildWebArgs reads them back
 * when the base activity asks for page arguments for a user, and uses the name only for the screen
 * title.
 */
package epic.mychart.android.library.healthadvisories;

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
 * A health advisory (health maintenance topic) of the current patient, on the MyChart page where
 * the patient marks it complete. The extras given, but the name, are sent to the page as
 * parameters of the same names.
 */
public class HealthAdvisoryMarkCompleteActivity extends MyChartWebPageActivity {

    /**
     * These keys double as the page parameter names in buildWebArgs. Changing one changes what the
     * page receives.
     */
    private static final String EXTRA_CATEGORY_ID = "categoryid";
    private static final String EXTRA_CATEGORY_NAME = "categoryname";
    private static final String EXTRA_SOURCE = "source";
    private static final String EXTRA_NOTE = "note";

    /**
     * @param categoryId   the advisory's topic
     * @param categoryName its name, the screen's title
     * @param source       where the completion was reported from, or null
     * @param note         the patient's note on it, or null
     */
    public static Intent makeIntent(Context context, String categoryId, String categoryName, String source, String note) {
        return new Intent(context, HealthAdvisoryMarkCompleteActivity.class)
                .putExtra(EXTRA_CATEGORY_ID, categoryId)
                .putExtra(EXTRA_CATEGORY_NAME, categoryName)
                .putExtra(EXTRA_SOURCE, source)
                .putExtra(EXTRA_NOTE, note);
    }

    @Override
    protected MyChartWebArgs buildWebArgs(UserContext userContext) {
        Intent intent = getIntent();
        // Without a topic id no page arguments are built; the method returns null.
        if (intent.getStringExtra(EXTRA_CATEGORY_ID) == null) {
            return null;
        }
        String name = intent.getStringExtra(EXTRA_CATEGORY_NAME);
        // The title falls back to the fixed string resource when the intent has no name.
        setTitle(name != null ? name : getString(R.string.wp_health_advisory_mark_complete_title));
        List<Parameter> parameters = new ArrayList<>();
        // The name is left out of this list, so it never reaches the page. Null extras are skipped
        // rather than sent. For id "42", no source and note "done", the page gets categoryid=42
        // and note=done.
        for (String extra : new String[]{EXTRA_CATEGORY_ID, EXTRA_SOURCE, EXTRA_NOTE}) {
            String value = intent.getStringExtra(extra);
            if (value != null) {
                parameters.add(new Parameter(extra, value));
            }
        }
        // The patient context comes from FeatureFlags, not from the intent.
        return new MyChartWebArgs(userContext, FeatureFlags.getPatientContext(), "markhmtopiccomplete", parameters);
    }
}
