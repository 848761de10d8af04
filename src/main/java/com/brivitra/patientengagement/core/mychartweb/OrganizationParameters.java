/*
 * Turns a PEOrganizationInfo into the list of Parameter name/value pairs that names a remote
 * organization, using the key constants below as names. The class has only constants and one
 * static method, so it is never instantiated.
 */
package com.brivitra.patientengagement.core.mychartweb;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * An organization as the launch parameters that name a remote organization (the ones
 * MyChartWebViewFragment reads from its activity's "queryparameters" extra).
 */
public final class OrganizationParameters {

    public static final String ORG_ID = "h2g_org_id";
    public static final String ORG_NAME = "remoteOrgName";
    public static final String ORG_LOGO_URL = "remoteOrgLogoUrl";
    public static final String IS_PAYVIDER_PAYER = "isPayviderPayer";

    private OrganizationParameters() {
    }

    public static List<Parameter> toParameterList(PEOrganizationInfo organizationInfo) {
        List<Parameter> parameters = new ArrayList<>();
        // organizationInfo must not be null. The four pairs always come in this order, and each
        // value is whatever the info returns, null included.
        parameters.add(new Parameter(ORG_ID, organizationInfo.getOrganizationId()));
        parameters.add(new Parameter(ORG_NAME, organizationInfo.getOrganizationName()));
        parameters.add(new Parameter(ORG_LOGO_URL, organizationInfo.getLogoUrl()));
        // The flag is sent as text, "true" or "false".
        parameters.add(new Parameter(IS_PAYVIDER_PAYER, Boolean.toString(organizationInfo.isPayviderPayer())));
        return parameters;
    }
}
