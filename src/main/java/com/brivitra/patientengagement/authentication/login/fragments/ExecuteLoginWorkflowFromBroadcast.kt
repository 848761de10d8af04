/*
 * Forwards a login workflow received from a broadcast to executeLoginWorkflow, suspending until it
 * returns.
 */
package com.brivitra.patientengagement.authentication.login.fragments

import com.brivitra.patientengagement.authentication.login.models.LoginWorkflowData

internal suspend fun LoginFragment.executeLoginWorkflowFromBroadcast(
    loginWorkflowData: LoginWorkflowData
) {
    executeLoginWorkflow(loginWorkflowData)
}
