/*
 * A screen with no UI of its own: it runs the deep link carried in its intent and finishes at
 * once. It shows a toast when the link does not succeed.
 */
package epic.mychart.android.library.api.classes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier;
import epic.mychart.android.library.api.enums.WPAPIDeepLinkExecuteResult;
import epic.mychart.android.library.general.DeepLinkManager;

/**
 * Opens a screen of the app for the host: it runs the screen's deep link and closes.
 */
public class WPAPIActivity extends Activity {

    /**
     * Key of the deep-link string that makeIntentForActivity writes and onCreate reads.
     */
    private static final String EXTRA_DEEP_LINK = "WPAPIActivity.deepLink";

    public static Intent makeIntentForActivity(WPAPIActivityIdentifier identifier, Context context) {
        return new Intent(context, WPAPIActivity.class).putExtra(EXTRA_DEEP_LINK, identifier.deepLinkUrl());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The link runs only on first creation, so a re-created instance just closes without
        // running it again.
        if (savedInstanceState == null
                && DeepLinkManager.execute(this, getIntent().getStringExtra(EXTRA_DEEP_LINK)) != WPAPIDeepLinkExecuteResult.ExecuteSuccess) {
            Toast.makeText(this, R.string.wp_activity_unavailable, Toast.LENGTH_LONG).show();
        }
        // The activity always closes, whatever the result.
        finish();
    }
}
