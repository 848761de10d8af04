package com.brivitra.patientengagement.authentication.login.fragments

import com.brivitra.patientengagement.authentication.login.models.LoginWorkflowData

/**
 * Runs the login workflow for [orgId], with an OAuth token login when [token] is present.
 */
internal suspend fun LoginFragment.performOrgToOrgJump(token: String?, orgId: String) {
    if (token != null) {
        executeLoginWorkflow(LoginWorkflowData(orgId, LoginWorkflowData.Workflow.OAuthTokenLogin(token)))
    } else {
        // Without a token, the same org is opened through the internal org-select workflow
        // instead.
        executeLoginWorkflow(LoginWorkflowData(orgId, LoginWorkflowData.Workflow.OrgSelectInternal))
    }
}
