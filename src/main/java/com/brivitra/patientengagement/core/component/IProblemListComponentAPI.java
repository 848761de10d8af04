package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * The methods come in pairs: checkProblemListAccess with getProblemListFragment, and
 * checkEncounterProblemListAccess with getEncounterProblemListFragment. Both fragment getters take
 * an EncounterContext and a community id, so the patient-level getter still needs an encounter.
 */
public interface IProblemListComponentAPI extends IComponentAPI {

    /**
     * Check the priority and access level of problem list current MyChart access for connected and disconnected states.
     * @param patientContext The current patient context.
     * @return The result of the access check.
     */
    ComponentAccessResult checkProblemListAccess(PatientContext patientContext);

    /**
     * Check the priority and access level of problem list MyChart access.
     * Checks for encounter specific access
     * @param encounterContext The current encounter context.
     * @return The result of the access check.
     */
    ComponentAccessResult checkEncounterProblemListAccess(EncounterContext encounterContext);

    /**
     * Get the problem list fragment with this encounter id
     * @param encounterContext the current encounter context
     * @param problemCommunityId the community Id for the encounter
     * @return The problem list fragment
     */
    Fragment getProblemListFragment(EncounterContext encounterContext, String problemCommunityId);

    /**
     * Get the problem list fragment with this encounter id
     * @param encounterContext the current encounter context
     * @param problemCommunityId the community Id for the encounter
     * @return The encounter problemList fragment
     */
    Fragment getEncounterProblemListFragment(EncounterContext encounterContext, String problemCommunityId);

}
