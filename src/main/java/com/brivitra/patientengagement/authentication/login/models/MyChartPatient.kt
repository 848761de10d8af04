/*
 * Lets one accessible patient act as an IPEPerson, so it can be treated like the user. Its
 * identifier, nickname and security points come from the server fields. The server URL, access
 * token and affinity cookie are transient fields filled on the device, and the getters return null
 * until then.
 */
package com.brivitra.patientengagement.authentication.login.models

import android.content.Context
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.images.ImageDownloadListener
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.webservice.annotation.UrlType

/**
 * One patient the signed-in user may access, as the server sends it in the patient accesses. A
 * patient user's own access is a copy of the user's matching fields.
 */
class MyChartPatient : IPEPerson {
    @JvmField
    val accountId: String? = null
    @JvmField
    val nickname: String? = null

    /** The user's relationship to this patient; blank for the user's own access. */
    val relationshipID: String? = null
    val internalPatientID: String? = null
    val nowContextId: String? = null

    /** Whether this access is the context an OAuth token that was redeemed was issued for. */
    val isContextForRedeemedOauthToken: Boolean = false

    /** The security points granted for this patient; complete once [featureLoadStatus] is FULLY_LOADED. */
    val featureInformation: AccessInformation = AccessInformation()
    /**
     * Reads FULLY_LOADED when nothing sets it; any other status means featureInformation may still
     * lack points.
     */
    val featureLoadStatus: IAuthenticationComponentAPI.FeatureLoadStatus =
        IAuthenticationComponentAPI.FeatureLoadStatus.FULLY_LOADED

    /** The web services address of the server the patient was loaded from; set when the patients are synced. */
    @Transient
    @JvmField
    var webServiceUrl: String? = null

    /** The session credentials the patient's calls go with, when the session has them. */
    @Transient
    @JvmField
    var accessToken: String? = null
    @Transient
    @JvmField
    var sessionAffinityCookie: String? = null

    override fun getIdentifier(): String? = accountId

    override fun getNickname(): String? = nickname

    /**
     * The URL type is ignored: every type gets the same single webServiceUrl, which is null until
     * the patients are synced.
     */
    override fun getWebServiceUrl(urlType: UrlType?): String? = webServiceUrl

    override fun getAccessToken(): String? = accessToken

    override fun getSessionAffinityCookie(): String? = sessionAffinityCookie

    /**
     * True only when the name is among featureInformation.enabledFeatures; no other source grants
     * a point.
     */
    override fun hasSecurityPoint(securityPoint: String): Boolean = securityPoint in featureInformation.enabledFeatures

    /** The patient accesses carry no photo, so the listener hears a failure. */
    override fun getPhoto(context: Context?, forceReload: Boolean, listener: ImageDownloadListener) {
        // Reports failure at once with a null error and loads nothing.
        listener.onFailure(null)
    }
}
