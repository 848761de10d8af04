package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI

/**
 * One patient the signed-in user may access, as the server sends it in the patient accesses. A
 * patient user's own access is a copy of the user's matching fields.
 */
class MyChartPatient {
    @JvmField
    val accountId: String? = null
    val nickname: String? = null

    /** The user's relationship to this patient; blank for the user's own access. */
    val relationshipID: String? = null
    val internalPatientID: String? = null
    val nowContextId: String? = null

    /** Whether this access is the context an OAuth token that was redeemed was issued for. */
    val isContextForRedeemedOauthToken: Boolean = false

    /** The security points granted for this patient; complete once [featureLoadStatus] is FULLY_LOADED. */
    val featureInformation: AccessInformation = AccessInformation()
    val featureLoadStatus: IAuthenticationComponentAPI.FeatureLoadStatus =
        IAuthenticationComponentAPI.FeatureLoadStatus.FULLY_LOADED
}
