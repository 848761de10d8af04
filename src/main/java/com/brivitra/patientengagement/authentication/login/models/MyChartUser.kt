/*
 * Models the signed-in user and answers for them as an IPEUser. Identity comes from accountId and
 * nickname, and security points come from featureInformation. The server URL, access token and
 * photo come from the user's own patient access in patientData. They stay null, and the photo
 * fails, until that list holds an entry with a blank relationship. isLoggedIn, isLoginWithCentral
 * and the affinity cookie are transient device-side state: isLoggedIn drives isTimeout, and
 * isLoginWithCentral changes only through setIsLoginWithCentral.
 */
package com.brivitra.patientengagement.authentication.login.models

import android.content.Context
import com.brivitra.patientengagement.authentication.models.TicketEncryptionMethod
import com.brivitra.patientengagement.core.images.ImageDownloadListener
import com.brivitra.patientengagement.core.session.IPEUser
import com.brivitra.patientengagement.core.webservice.annotation.UrlType

/**
 * The signed-in user as the server describes them: the feature sets their organization offers
 * them, their branding, their account and security points, and the patients they may access.
 */
class MyChartUser : MyChartPerson, IPEUser {
    /**
     * One set per yearly feature enum; each starts empty, so no feature of that year counts as
     * available until the set is filled.
     */
    var available2014Features: Set<EpicServicesAvailable2014> = emptySet()
    var available2015Features: Set<EpicServicesAvailable2015> = emptySet()
    var available2016Features: Set<EpicServicesAvailable2016> = emptySet()
    var available2017Features: Set<EpicServicesAvailable2017> = emptySet()
    var available2018Features: Set<EpicServicesAvailable2018> = emptySet()
    var available2019Features: Set<EpicServicesAvailable2019> = emptySet()
    var available2020Features: Set<EpicServicesAvailable2020> = emptySet()
    var available2021Features: Set<EpicServicesAvailable2021> = emptySet()
    var available2022Features: Set<EpicServicesAvailable2022> = emptySet()
    var available2023Features: Set<EpicServicesAvailable2023> = emptySet()
    var available2024Features: Set<EpicServicesAvailable2024> = emptySet()
    var available2025Features: Set<EpicServicesAvailable2025> = emptySet()

    /** The file name of the organization's banner logo for this user, if any. */
    var bannerLogoFileName: String? = null

    /** The hosts this user's web pages may load from. */
    var allowedHosts: List<String> = emptyList()

    var username: String? = null
    @JvmField
    val nickname: String? = null
    @JvmField
    val accountId: String? = null

    /**
     * Java callers go through this function; it returns the same value as getIdentifier.
     */
    fun getAccountId(): String? = accountId

    /** Whether the user is a patient themself, rather than only a proxy for other patients. */
    val isPatient: Boolean = false

    /** The home server's authenticate URL, when the login answered RedirectToHome. */
    val homeUrl: String = ""

    /** How the session ticket is encrypted; null for a method other than those listed. */
    val selectedEncryptionMethod: TicketEncryptionMethod? = null

    /** The security points the user is granted. */
    val featureInformation: AccessInformation = AccessInformation()

    /** The patients the user may access. */
    var patientData: MutableList<MyChartPatient> = mutableListOf()

    /** The user's own access among [patientData] (the one without a relationship), if any. */
    val patient: MyChartPatient?
        get() = patientData.firstOrNull { it.relationshipID.isNullOrBlank() }

    /** The patient at this index of [patientData]; any other index (-1: the user) gives the user's own access. */
    fun getPatient(index: Int): MyChartPatient? = patientData.getOrNull(index) ?: patient

    /** Whether this session was signed in through MyChart Central; kept on the device only. */
    @Transient
    var isLoginWithCentral: Boolean = false
        /**
         * The setter is private, so only the setIsLoginWithCentral override changes this flag.
         */
        private set

    /** Whether this user is the one signed in now; set while they are the current user. */
    @Transient
    var isLoggedIn: Boolean = false

    /** The cookie that pins this user's calls to one server; kept on the device only. */
    @Transient
    private var sessionAffinityCookie: String? = null

    /**
     * The identifier is accountId, the same value the user's own MyChartPatient would report if it
     * copies it.
     */
    override fun getIdentifier(): String? = accountId

    override fun getNickname(): String? = nickname

    /** The server of the user's own patient access, once the patients are synced. */
    override fun getWebServiceUrl(urlType: UrlType?): String? = patient?.webServiceUrl

    /**
     * Uses the same source as the URL. It is null while no access in patientData has a blank
     * relationship.
     */
    override fun getAccessToken(): String? = patient?.accessToken

    override fun getSessionAffinityCookie(): String? = sessionAffinityCookie

    /**
     * The cookie lives on the user itself, while the access token is read from the own patient
     * access.
     */
    override fun setSessionAffinityCookie(cookie: String?) {
        sessionAffinityCookie = cookie
    }

    /** A user who is no longer the signed-in one has timed out. */
    override fun isTimeout(): Boolean = !isLoggedIn

    /**
     * Delegates to the user's own patient access; with no such access, the listener is told of
     * failure directly with a null error.
     */
    override fun getPhoto(context: Context?, forceReload: Boolean, listener: ImageDownloadListener) {
        patient?.getPhoto(context, forceReload, listener) ?: listener.onFailure(null)
    }

    override fun setIsLoginWithCentral(isLoginWithCentral: Boolean) {
        this.isLoginWithCentral = isLoginWithCentral
    }

    /** Whether the user is granted the security point with this name. */
    override fun hasSecurityPoint(securityPoint: String): Boolean = securityPoint in featureInformation.enabledFeatures
}
