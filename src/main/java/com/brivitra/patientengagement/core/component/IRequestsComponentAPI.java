package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;

/**
 * Interface for component that provides public requests page APIs.
 */
public interface IRequestsComponentAPI extends IComponentAPI {

    /**
     * Check the priority and access level of Requests components for connected and disconnected states.
     * @param encounterContext The current encounter context.
     * @return The result of the access check.
     */
    ComponentAccessResult checkEncounterRequestsAccess(EncounterContext encounterContext);

    /**
     * Get the encounter requests fragment with this encounter id
     * @param encounterContext the current encounter context
     * @param context valid context
     * @param communityId the community Id for the encounter
     * @return The encounter requests fragment
     */
    Fragment getEncounterRequestsFragment(EncounterContext encounterContext, Context context, String communityId);

}
