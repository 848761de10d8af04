package com.brivitra.patientengagement.core.session;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.util.ComponentAPIGlobalsKt;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.GetLoginTokenResponse;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;

/**
 * Org-to-org jumps: a MyChart page leads to another organization's MyChart, which the app opens
 * by logging in there (an epichttp://tokenlogin link the app itself handles).
 */
public final class MyChartOrgToOrgJumpManager {

    /** Hears whether the jump was made. */
    public interface OrgJumpCallback {
        void onOrgJumpHandled(boolean jumpHandled);
    }

    private MyChartOrgToOrgJumpManager() {
    }

    /**
     * Jumps when the login token answer names another, external organization that allows the
     * redirect, and the app can open the login link for it; the callback tells whether it did.
     */
    public static void handleOrgJump(Context context, GetLoginTokenResponse loginTokenResponse, MyChartWebArgs webArgs,
                                     OrgJumpCallback callback) {
        PEOrganizationInfo target = loginTokenResponse == null ? null : loginTokenResponse.getOrganizationInfo();
        // The order of the && checks matters: isCurrentOrganization reads the target's id without
        // a null check, so it runs only after the id is known to be non-null and non-empty. A
        // target equal to the organization already open is not jumped to.
        boolean jump = target != null && target.isExternal() && loginTokenResponse.isRedirectAllowed()
                && target.getOrganizationId() != null && !target.getOrganizationId().isEmpty()
                && !isCurrentOrganization(target, webArgs);
        if (jump) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("epichttp://tokenlogin").buildUpon()
                    .appendQueryParameter("orgid", target.getOrganizationId()).build());
            intent.setPackage(context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // When no activity matches, the answer turns to false, so nothing is started and the
            // session is left alone.
            jump = intent.resolveActivity(context.getPackageManager()) != null;
            if (jump) {
                IApplicationComponentAPI application = ComponentAPIGlobalsKt.getApplicationComponentAPI();
                if (application != null) {
                    // The session of the organization being left ends first, as at logout.
                    application.prepareForOrgJump(context);
                }
                context.startActivity(intent);
            }
        }
        // The callback is always called exactly once, with false for every refusal, so it must not
        // be null.
        callback.onOrgJumpHandled(jump);
    }

    /**
     * Opens the org jump link (an epichttp://tokenlogin link) in the app itself, from the host
     * application's context; nothing happens when there is none or nothing in the app handles it.
     */
    public static void startOrgJump(String url) {
        IApplicationComponentAPI application = ComponentAPIGlobalsKt.getApplicationComponentAPI();
        Context context = application == null ? null : application.getAppContext();
        if (context == null || url == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Ids are compared ignoring case. With no web args, user context or organization it answers
     * false, which lets the jump go ahead.
     */
    private static boolean isCurrentOrganization(PEOrganizationInfo target, MyChartWebArgs webArgs) {
        UserContext user = webArgs == null ? null : webArgs.getUserContext();
        IPEOrganization organization = user == null ? null : user.getOrganization();
        return organization != null && target.getOrganizationId().equalsIgnoreCase(organization.getIdentifier());
    }
}
