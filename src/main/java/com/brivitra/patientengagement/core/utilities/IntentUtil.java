/*
 * Builds a view intent for a URI with FLAG_ACTIVITY_NEW_TASK, which lets it be started from a
 * context that is not an activity.
 */
package com.brivitra.patientengagement.core.utilities;

import android.content.Intent;
import android.net.Uri;

/**
 * Intents for handing content to other apps.
 */
public final class IntentUtil {

    private IntentUtil() {
    }

    /** An intent that shows the URI in whichever app handles it, as a new task. */
    public static Intent getViewIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
