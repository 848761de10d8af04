/*
 * Opens an organization's account page for one task in the in-app web view.
 * makeIntentWithParameters picks the page from the server, appends any query parameters, and puts
 * the task, org id and an optional bar colour into the intent. onCreate colours the action bar and
 * readIntentExtras titles the screen from the task. handleUrlLoading catches the sign-up page's
 * hand-back to the login screen.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.brivitra.patientengagement.authentication.login.fragments.LoginFragment;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.ArrayList;
import java.util.Map;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledWebViewActivity;

/**
 * The organization's own account page (username or password recovery, sign-up) in the in-app
 * browser, titled for the task and coloured with the organization's theme.
 */
public class AccountManagementWebViewActivity extends TitledWebViewActivity {

    private static final String EXTRA_TYPE = "AccountManagementWebViewActivity#type";
    private static final String EXTRA_BAR_COLOR = "AccountManagementWebViewActivity#barColor";
    private static final String EXTRA_ORG_ID = "AccountManagementWebViewActivity#orgId";
    /** Where the sign-up page sends the new account: epichttp://postsignuplogin?username=..&token=..[&deeplink=..]. */
    private static final String POST_SIGNUP_LOGIN_HOST = "postsignuplogin";

    /**
     * Each task carries the title shown on the screen; the two password tasks share one title and
     * one page.
     */
    public enum AcctManagementType {
        UsernameRecovery(R.string.wp_login_recover_username_default),
        PasswordRecovery(R.string.wp_login_reset_password_default),
        SignUp(R.string.wp_account_management_sign_up),
        ResetPasswordOnMaxPasswordAttemptsExceeded(R.string.wp_login_reset_password_default);

        final int titleRes;

        AcctManagementType(int titleRes) {
            this.titleRes = titleRes;
        }

        /** The organization's page for this task; the organization's site when it names none. */
        String getUrl(WebServer webServer) {
            // Username recovery and sign-up have their own pages. Every other task, both password
            // ones included, uses the password-recovery page; e.g. sign-up with no sign-up page
            // opens the server's main URL.
            String url;
            switch (this) {
                case UsernameRecovery:
                    url = webServer.getUsernameRecoveryUrl();
                    break;
                case SignUp:
                    url = webServer.getSignupUrl();
                    break;
                default:
                    url = webServer.getPasswordRecoveryUrl();
            }
            return StringUtils.isNullOrEmpty(url) ? webServer.getUrl() : url;
        }
    }

    public static Intent makeIntent(Context context, WebServer webServer, AcctManagementType type, IPETheme theme) {
        return makeIntentWithParameters(context, webServer, type, theme, null);
    }

    /** The same, with each parameter added to the page's query. */
    public static Intent makeIntentWithParameters(Context context, WebServer webServer, AcctManagementType type, IPETheme theme, Map<String, String> parameters) {
        // Parameters are appended after any query the page URL already has; a null map adds none.
        Uri.Builder url = Uri.parse(type.getUrl(webServer)).buildUpon();
        if (parameters != null) {
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                url.appendQueryParameter(parameter.getKey(), parameter.getValue());
            }
        }
        // The server's allowed domains go into the intent along with the URL. A null from
        // createIntent is passed on to the caller as null.
        Intent intent = createIntent(context, url.build().toString(), new ArrayList<Object>(webServer.getAllowedDomains()));
        if (intent == null) {
            return null;
        }
        // setClass points the intent at this activity, whatever class createIntent gave it, and
        // keeps the extras already added.
        intent.setClass(context, AccountManagementWebViewActivity.class).putExtra(EXTRA_TYPE, type).putExtra(EXTRA_ORG_ID, webServer.getOrgId());
        // Without a theme no colour extra is added, and the action bar keeps its default.
        if (theme != null) {
            intent.putExtra(EXTRA_BAR_COLOR, theme.getBrandedColor(context, IPETheme.BrandedColor.BAR_TINT_COLOR));
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // hasExtra guards the colour, so getIntExtra's default of 0 is never applied.
        if (actionBar != null && getIntent().hasExtra(EXTRA_BAR_COLOR)) {
            actionBar.setBackgroundDrawable(new ColorDrawable(getIntent().getIntExtra(EXTRA_BAR_COLOR, 0)));
        }
    }

    @Override
    protected void readIntentExtras(Intent baseIntent) {
        super.readIntentExtras(baseIntent);
        // Without a type, the title stays as the base activity set it.
        AcctManagementType type = (AcctManagementType) baseIntent.getSerializableExtra(EXTRA_TYPE);
        if (type != null) {
            customTitle = getString(type.titleRes);
        }
    }

    /** The sign-up page's new account signs in on the login screen, which this page then leaves for. */
    @Override
    protected boolean handleUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // Every other page loads as usual, as does a sign-up URL with another scheme or host.
        // Scheme and host are matched without regard to case.
        if (getIntent().getSerializableExtra(EXTRA_TYPE) != AcctManagementType.SignUp
                || !"epichttp".equalsIgnoreCase(uri.getScheme()) || !POST_SIGNUP_LOGIN_HOST.equalsIgnoreCase(uri.getHost())) {
            return super.handleUrlLoading(view, url);
        }
        // The org id comes from the extra set in makeIntentWithParameters. A missing username,
        // token or deeplink parameter is passed as null.
        LoginFragment.launchPostSignupLogin(this, getIntent().getStringExtra(EXTRA_ORG_ID), uri.getQueryParameter("username"),
                uri.getQueryParameter("token"), uri.getQueryParameter("deeplink"));
        // Finishing leaves the sign-up page, and returning true stops the web view from loading
        // the hand-back URL.
        finish();
        return true;
    }
}
