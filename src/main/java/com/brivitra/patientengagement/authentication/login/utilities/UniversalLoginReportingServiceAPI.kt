/*
 * Each click method sends a fixed event name to the organization's audit endpoint. The request is
 * started at once, with no response processor or listeners attached.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import com.brivitra.patientengagement.core.webservice.UserAgentProvider
import com.brivitra.patientengagement.core.webservice.WebService

/** Reports to an organization's server which way users went on the universal login screen. */
object UniversalLoginReportingServiceAPI {

    /** Sends one audit event per button click to the organization at the given URL. */
    class UniversalLoginAuditTracker {
        fun logCentralBackButtonClick(orgUrl: String) = log(orgUrl, "CentralBack")
        fun logLocalBackButtonClick(orgUrl: String) = log(orgUrl, "LocalBack")
        fun logUsernameInsteadButtonClick(orgUrl: String) = log(orgUrl, "UseUsernameInstead")
        fun logUseEpicIDInsteadButtonClick(orgUrl: String) = log(orgUrl, "UseEpicIDInstead")

        private fun log(orgUrl: String, event: String) {
            // A blank URL sends nothing.
            if (orgUrl.isBlank()) return
            // Unlike the other request builders, this one calls run itself and returns nothing to
            // the caller.
            WebService<Any>(false).apply {
                // Trailing slashes are trimmed, so "base/" gives "base/api/UniversalLogin/Audit".
                setUrl(orgUrl.trimEnd('/') + "/api/UniversalLogin/Audit")
                setUserAgent(UserAgentProvider.getInstance().userAgent)
                addParameter("event", event)
            }.run()
        }
    }
}
