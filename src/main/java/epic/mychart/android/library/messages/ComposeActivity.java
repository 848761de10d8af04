/*
 * Opens the compose-message web page for the current patient, with a fixed title and no page
 * parameters.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartWebPageActivity;
import epic.mychart.android.library.general.FeatureFlags;

/**
 * Writing a new message for the current patient, on MyChart's compose-message page, where the
 * patient picks the recipient and subject and sends it.
 */
public class ComposeActivity extends MyChartWebPageActivity {

    /**
     * @param provider the component asking for the message; its message is written on the page
     */
    public static Intent makeIntent(Context context, IMessagingComponentAPI.IMessageProvider provider) {
        // The intent carries no extras, so buildWebArgs depends only on the user and patient
        // context.
        return new Intent(context, ComposeActivity.class);
    }

    @Override
    protected MyChartWebArgs buildWebArgs(UserContext userContext) {
        setTitle(getString(R.string.wp_compose_message_title));
        // Null parameters: the page is opened with no parameters at all.
        return new MyChartWebArgs(userContext, FeatureFlags.getPatientContext(), "messagecompose", null);
    }
}
