/*
 * The defaults describe a writable server whose terms are not shown, which is what an unfilled
 * instance reports.
 */
package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.authentication.enums.TermsStatus

/**
 * The server part of the authenticate response: whether the server is read-only and whether the
 * organization's terms are to be shown.
 */
class ServerConfigData {
    val readOnlyServer: Boolean = false
    val showTerms: TermsStatus = TermsStatus.DoNotShow
}
