/*
 * Builds, but does not send, the login module's POST calls. Each public method names its path and
 * response type and adds its own parameters. These go on top of the userId that post always adds.
 * api returns the object itself, so callers reach a call through GeneratedLoginWebServiceAPI.api.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import com.brivitra.patientengagement.authentication.login.models.GetOIDCFederatedLogoutResponse
import com.brivitra.patientengagement.authentication.login.models.GetPatientAccessesResponse
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.webservice.WebService

/**
 * The login's own server calls. Each POSTs JSON with the signed-in user's id to
 * `<organization url>/api/<call>`; the caller adds listeners and runs it.
 */
object GeneratedLoginWebServiceAPI {

    /** The calls, as callers reach them. */
    val api: GeneratedLoginWebServiceAPI
        get() = this

    /** The patients the user may act for: themself when [includeSelf], and remote proxy subjects when [useRemoteSubjects]. */
    fun getPatientAccesses(userContext: UserContext, includeSelf: Boolean, useRemoteSubjects: Boolean): WebService<GetPatientAccessesResponse> =
        post(userContext, "api/GetPatientAccesses", GetPatientAccessesResponse::class.java).apply {
            addParameter("includeSelf", includeSelf)
            addParameter("useRemoteSubjects", useRemoteSubjects)
        }

    /** The URL that ends the user's federated (OIDC) session when they log out. */
    fun getFederatedOIDCLogout(userContext: UserContext): WebService<GetOIDCFederatedLogoutResponse> =
        post(userContext, "api/GetOIDCFederatedLogout", GetOIDCFederatedLogoutResponse::class.java)

    /**
     * The organization url loses any trailing slashes before the call is appended; for example, a
     * url ending in /mychart/ with api/GetPatientAccesses gives one ending in
     * /mychart/api/GetPatientAccesses.
     */
    private fun <T> post(userContext: UserContext, call: String, responseClass: Class<T>): WebService<T> =
        WebService.jsonPost("${(userContext.organization as? IPEPhonebookEntry)?.url?.trimEnd('/')}/$call", responseClass).apply {
            // userId is the identifier of the context's user, which for a MyChartUser is its
            // accountId.
            addParameter("userId", userContext.user?.identifier)
        }
}
