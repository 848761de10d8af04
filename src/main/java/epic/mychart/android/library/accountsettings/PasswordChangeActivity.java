/*
 * Builds the in-app browser intent for the organization's password page and tags it with why the
 * screen was opened. It falls back to the organization's main url when there is no recovery url,
 * and keeps the browser to the organization's allowed domains. When a screen opened for an expired
 * password closes for good, it broadcasts ACTION_PASSWORD_CHANGE_COMPLETE with the step marked as
 * not succeeded.
 */
package epic.mychart.android.library.accountsettings;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;

import java.util.ArrayList;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledWebViewActivity;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * The current organization's password page in the in-app browser, where the user sets a new
 * password. For an expired password met during login, closing the screen ends that login (it
 * cannot go on with the old password), so the user signs in again with the new one.
 */
public class PasswordChangeActivity extends TitledWebViewActivity {

    /**
     * Key of the PasswordChangeType extra, which is read back in onDestroy.
     */
    private static final String EXTRA_TYPE = "PasswordChangeActivity#type";
    private static final String ACTION_PASSWORD_CHANGE_COMPLETE =
            "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_PASSWORD_CHANGE_COMPLETE";

    public enum PasswordChangeType {
        /** The password expired while signing in; the login waits for this screen. */
        PasswordExpiryRef
    }

    /**
     * Returns null when no organization is current or when the base's createIntent returns null.
     */
    public static Intent makeIntent(Context context, PasswordChangeType type) {
        WebServer server = WebServer.current;
        if (server == null) {
            return null;
        }
        // For example, an empty recovery url means the page opened is the server's own url.
        String url = StringUtils.isNullOrEmpty(server.getPasswordRecoveryUrl()) ? server.getUrl() : server.getPasswordRecoveryUrl();
        // The allowed domains are copied into a new list that is handed to the base intent.
        Intent intent = createIntent(context, url, new ArrayList(server.getAllowedDomains()));
        // setClass points the base's intent at this subclass and keeps the extras the base put on
        // it.
        return intent == null ? null : intent.setClass(context, PasswordChangeActivity.class).putExtra(EXTRA_TYPE, type);
    }

    @Override
    protected void readIntentExtras(Intent baseIntent) {
        super.readIntentExtras(baseIntent);
        // Set after super.readIntentExtras, so this title replaces anything that call assigned.
        customTitle = getString(R.string.wp_password_change_title);
    }

    @Override
    protected void onDestroy() {
        // isFinishing rules out destruction for a configuration change, after which the screen
        // comes back. Only the expired-password type broadcasts, and it always reports false.
        if (isFinishing() && getIntent().getSerializableExtra(EXTRA_TYPE) == PasswordChangeType.PasswordExpiryRef) {
            BroadcastManager.sendBroadcast(this, new Intent(ACTION_PASSWORD_CHANGE_COMPLETE)
                    .putExtra(LoginHelper.EXTRA_STEP_SUCCEEDED, false));
        }
        super.onDestroy();
    }
}
