package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.ArrayList;

/**
 * Interface for the component that declares public Questionnaire APIs.
 */
public interface IQuestionnairesComponentAPI extends IComponentAPI {
    /**
     * Gets the questionnaire fragment for the specified patient
     *
     * @param patientContext The patient to get the fragment for
     * @param context
     * @return The questionnaire fragment.
     */
    Fragment getQuestionnaireFragment(PatientContext patientContext, Context context);

    /**
     * Checks the current access level of the user to view questionnaires at the encounter level
     *
     * @param encounterContext The current encounter context
     * @return The result of the access check.
     */
    ComponentAccessResult checkEncounterQuestionnaireAccess(EncounterContext encounterContext);

    /**
     * Gets the encounter level questionnaire fragment
     *
     * @param encounterContext      The current encounter context.
     * @param context               Valid context
     * @param title                 Text to display within toolbar.  If null, will use default value from 1st question
     * @return The questionnaire fragment.
     */
    Fragment getEncounterQuestionnaireFragment(EncounterContext encounterContext,
                                               Context context, String title);

    /**
     * Checks the current access level of the user to view questionnaires at the patient level
     *
     * @param patientContext The current patient context.
     * @return The result of the access check.
     */
    ComponentAccessResult checkQuestionnaireAccess(PatientContext patientContext);

    /**
     * Checks the current access level of the user to view questionnaires at the patient level
     *
     * @param patientContext The current patient context
     * @param tabName        name of tab sending request from, i.e. "Forms" or "Questionnaires"
     * @return The result of the access check.
     */
    ComponentAccessResult checkQuestionnaireAccessForType(PatientContext patientContext, String tabName);


    /**
     * Build bundle used to open mychart.  This is to be used internally, but is public so other code can easily use it
     *
     * @param patientContext      The current patient context.
     * @param questionnaireOrders The list of IMyChartWebviewQuestionnaireOrder
     *                            If null will build without questionnaire orders
     * @return The bundle
     */
    MyChartWebArgs buildQuestionnaireWebArgs(PatientContext patientContext, ArrayList questionnaireOrders);

    /**
     * Has the same parameters and return type as buildQuestionnaireWebArgs, so picking the wrong
     * one at a call site compiles without error. questionnaireOrders is a raw ArrayList, so
     * element types are not checked at compile time. A wrongly typed element surfaces only when an
     * implementation casts it. Unlike buildQuestionnaireWebArgs, this declaration does not
     * document whether null is accepted.
     */
    MyChartWebArgs buildQuestionnaireArgs(PatientContext patientContext, ArrayList questionnaireOrders);

    /**
     * Checks the current access level of the user to view questionnaire List.
     *
     * @param patientContext The current patient context.
     * @return The result of the access check.
     */
    ComponentAccessResult checkQuestionnaireListAccess(PatientContext patientContext);

    /**
     * Gets the questionnaire list fragment for the specified patient.
     *
     * @param patientContext The patient to get the fragment for.
     * @param context
     * @param questionnaireListCategory The category tertiary label to display questionnaires for.
     * @return The questionnaire list fragment.
     */
    Fragment getQuestionnaireListFragment(PatientContext patientContext, Context context,
                                                 String questionnaireListCategory);
}
