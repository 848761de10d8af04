/*
 * Declares what other components can ask of the linked account: whether it can be managed or is
 * linked, an intent for its update screen, and calls that open the link and the account settings.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Interface for the component that declares the APIs of the account linked across organizations
 * (Happy Together).
 */
public interface IH2GManageMyAccountComponentAPI extends IComponentAPI {

    /** Where the account update screen was opened from. */
    enum CommunityUpdateContext {
        MANAGEMYACCOUNT
    }

    /**
     * updateContext says where the screen was opened from; MANAGEMYACCOUNT is its only value.
     */
    Intent getCommunityUpdateIntent(PatientContext patientContext, Context context, CommunityUpdateContext updateContext);

    void openAccountLink(String ref);

    void openAccountSettings(Context context);

    boolean canManageAccount();

    boolean isAccountLinked();
}
