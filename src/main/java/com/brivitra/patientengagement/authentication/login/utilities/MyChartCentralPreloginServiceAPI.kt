/*
 * Builds, without starting, a request that sends one username to the organization's PreloginQuery
 * endpoint. The JSON answer is parsed into CentralPreloginQueryResponse for onComplete, and
 * failures go to onError.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener
import com.brivitra.patientengagement.core.webservice.UserAgentProvider
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider
import com.brivitra.patientengagement.core.webservice.WebService
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat

/** Asks an organization's server whether a username belongs to MyChart Central (an Epic ID). */
object MyChartCentralPreloginServiceAPI {

    /** [responseStatus] 10 or 200 is an answer; [shouldRedirectToCentral] tells to sign in with the Epic ID. */
    class CentralPreloginQueryResponse(val responseStatus: Int, val shouldRedirectToCentral: Boolean)

    /**
     * The caller must run the returned WebService for the query to be sent.
     */
    fun getCentralPreloginInfo(
        orgUrl: String,
        username: String,
        onComplete: OnWebServiceCompleteListener<CentralPreloginQueryResponse>,
        onError: OnWebServiceErrorListener
    ): WebService<CentralPreloginQueryResponse> =
        WebService<CentralPreloginQueryResponse>(false).apply {
            /**
             * trimEnd removes every trailing slash first, so "base/" and "base//" both become
             * "base/api/MyChartCentral/PreloginQuery" with a single slash.
             */
            setUrl(orgUrl.trimEnd('/') + "/api/MyChartCentral/PreloginQuery")
            setUserAgent(UserAgentProvider.getInstance().userAgent)
            setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, CentralPreloginQueryResponse::class.java))
            /**
             * The username is the only parameter; the URL alone picks the organization.
             */
            addParameter("username", username)
            setCompleteListener(onComplete)
            setErrorListener(onError)
        }
}
