package com.brivitra.patientengagement.core.mychartcentral

import com.brivitra.patientengagement.core.session.IPEPhonebookEntry

/**
 * What the device remembers about a MyChart Central (Epic ID) sign-in for an organization: the
 * username and whether a passkey exists for it or was used. [phonebookEntry] is the entry the info
 * belongs to, and [orgSupportsMyChartCentral] tells whether that organization offers MyChart
 * Central. An info built with no arguments is the empty state: no username, no passkey.
 */
class MyChartCentralLoginInfo @JvmOverloads constructor(
    var username: String? = "",
    var passkeyState: PasskeyState = PasskeyState.NONE,
    val phonebookEntry: IPEPhonebookEntry? = null,
    val orgSupportsMyChartCentral: Boolean = false
) {
    /**
     * The passkey state for the username. Stored by name, so constants must not be renamed.
     */
    enum class PasskeyState {
        /** No passkey is known for the username. */
        NONE,
        /** A passkey exists for the username but has not been used to sign in on this device. */
        EXISTS,
        /** A passkey was used to sign in with the username. */
        USED
    }
}
