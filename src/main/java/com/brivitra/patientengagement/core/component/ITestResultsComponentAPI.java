package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.List;

/**
 * Interface for the component that declares public Test Results APIs.
 */
public interface ITestResultsComponentAPI extends IComponentAPI {
    /**
     * Checks the current access level of the user to view test results.
     *
     * @param patientContext The current patient context.
     * @return The result of the access check.
     */
    ComponentAccessResult checkTestResultsAccess(PatientContext patientContext);

    /**
     * Gets the test results fragment for the specified order.
     *
     * @param patientContext The patient to get the fragment for.
     * @param itemId         The order id for the specific test.
     * @param category       The category to display test results for.
     * @return The test results fragment.
     */
    Fragment getTestResultsFragmentForOrder(PatientContext patientContext, String itemId, String category);

    /**
     * Checks the current access level of the user to view test results list.
     *
     * @param patientContext The current patient context.
     * @return The result of the access check.
     */
    ComponentAccessResult checkTestResultsListAccess(PatientContext patientContext);

    /**
     * Gets the test results list fragment for the specified patient.
     *
     * @param patientContext The patient to get the fragment for.
     * @param category       The category to display test results for.
     * @return The test results list fragment.
     */
    Fragment getTestResultsListFragment(PatientContext patientContext, String category);

    /**
     * checks if labs are present or not in patient context
     * @param patientContext
     * @param category
     * @return
     */
    boolean hasTestResultsForType(PatientContext patientContext, String category);

    /**
     * Gets the encounter level test results fragment
     *
     * @param encounterContext The Encounter Context
     * @param source           if null will use default value from 1st question otherwise will be valid option id from
     *                         the legacy encounterWebviewWithLoading url
     * @return the fragment
     */
    Fragment getEncounterTestResultsFragment(EncounterContext encounterContext, String source);

    /**
     * Gets the encounter test results list fragment for the specified encounter and category.
     *
     * @param encounterContext The encounter context
     * @param category         Category of test results, such as Outpatient, Imaging, etc.
     * @return The test results list fragment.
     */
    Fragment getEncounterTestResultsListFragment(EncounterContext encounterContext, String category);

    /**
     * Builds the test results details page bundle. This is to be used internally, but is public so other code can
     * easily use it.
     *
     * @param patientContext The current patient context.
     * @param context        Current context to launch the Intent from.
     * @param externalCssOrgName The organization name to optionally inject external css for.
     * @param encounterId Unique encounter ID.
     * @return argument bundle
     */
    Bundle buildTestResultsArgs(PatientContext patientContext, Context context, String externalCssOrgName,
                                List encounterId);

    /**
     * Returns the title of the test results component.
     *
     * @return The title of the test results component.
     */
    String getTestResultsTitle();

    /**
     * Returns the subtitle of the test results component.
     *
     * @return The subtitle of the test results component.
     */
    String getTestResultsSubtitle();

    /**
     * Returns the category of the test results component.
     *
     * @return The category of the test results component.
     */
    String getTestResultsCategory();
}
