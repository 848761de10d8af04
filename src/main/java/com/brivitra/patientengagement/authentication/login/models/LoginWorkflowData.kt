/*
 * Pairs an org id with one of four workflows. The holder and every Workflow case implement
 * Serializable, so the pair, including any token, can travel as one serializable value.
 */
package com.brivitra.patientengagement.authentication.login.models

import java.io.Serializable

/**
 * A login workflow to run for an organization, handed to the login screen.
 */
data class LoginWorkflowData(
    val orgId: String,
    val workflow: Workflow
) : Serializable {

    /**
     * Standard and OrgSelectInternal are data objects, so they compare equal and print cleanly
     * without fields; the two token cases compare by their token string.
     */
    sealed class Workflow : Serializable {
        /** The organization's normal sign-in screen. */
        data object Standard : Workflow()

        /** The organization opened from within the app, without a token. */
        data object OrgSelectInternal : Workflow()

        /** Sign in with an OAuth token, as for an org-to-org jump. */
        data class OAuthTokenLogin(val token: String) : Workflow()

        /** Sign in with a MyChart Central access token. */
        data class CentralAccessTokenLogin(val token: String) : Workflow()
    }
}
