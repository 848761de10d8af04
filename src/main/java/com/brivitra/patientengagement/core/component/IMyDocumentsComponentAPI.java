package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Interface for the component that declares My Documents API's.
 */
public interface IMyDocumentsComponentAPI extends IComponentAPI {
    /**
     * Checks the current access level of the user to view My Documents at the Patient level.
     *
     * @param patientContext The current patient context.
     * @return The result of the access check.
     */
    ComponentAccessResult checkDocumentsAccess(PatientContext patientContext);

    /**
     * Gets the documents fragment at the Patient Level.
     *
     * @param patientContext The current patient context
     * @param context        Valid context
     * @return The Documents Fragment
     */
    Fragment getDocumentsFragment(PatientContext patientContext, Context context);


    /**
     * Gets the encounter level Documents fragment
     *
     * @param encounterContext The Encounter Context
     * @param context          Valid context
     * @param folderTitle      The title of the folder
     * @param showCollapsed    Whether the header should be showing in a collapsed state
     * @return The Encounter Documents fragment
     */
    Fragment getEncounterDocumentsFragment(EncounterContext encounterContext, Context context, String folderTitle,
                                           boolean showCollapsed);
}
