/*
 * Declares the Test Result Detail contract: an access check that takes organization info as well
 * as the patient, and a factory for the Intent that opens a result's detail.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Interface for the component that declares public Test Result Detail APIs.
 */
public interface ITestResultDetailComponentAPI extends IComponentAPI {

    ComponentAccessResult getTestResultsAccess(PatientContext patientContext, IOrganizationInfo orgInfo);

    /**
     * Returns an Intent rather than a fragment, so the caller starts the detail as its own screen.
     */
    Intent createTestResultDetailIntent(PatientContext patientContext, EncounterContext encounterContext, Context context, String orgId, String webAddress, IOrganizationInfo orgInfo, String externalCssOrgName, String encounterDateFilter, boolean shouldShowScriptForUnitTest);

}
