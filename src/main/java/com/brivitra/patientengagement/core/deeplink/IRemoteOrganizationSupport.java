package com.brivitra.patientengagement.core.deeplink;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;

/**
 * A screen that can show another (remote) organization's data, named by the h2g_org_id launch
 * parameter.
 */
public interface IRemoteOrganizationSupport {

    /** Whether the screen was launched with a remote organization parameter. */
    boolean hasRemoteOrgParameter();

    /** The organization whose data the screen shows. */
    PEOrganizationInfo getOrganizationInfo();
}
