package com.brivitra.patientengagement.core.mychartcentral

import com.brivitra.patientengagement.core.session.IPEPhonebookEntry

/**
 * MyChart Central settings an organization's phonebook entry carries before sign-in: the phonebook
 * entry of MyChart Central itself (used for central password and passkey sign-ins), the central
 * endpoint that access tokens for this organization are requested from, and the central username
 * to remember after a central sign-in.
 */
class MyChartCentralPreloginConfig(
    val centralPhonebookEntry: IPEPhonebookEntry?,
    val centralEndpoint: String?,
    val username: String?
)
