/*
 * Repeats a password login in the background and compares its response, property by property
 * through Kotlin reflection, against the response the app already received, then does the same for
 * the user's patient accesses. The two companion entry points check app state and the shape of the
 * login request, and launch a coroutine. Inside it they fetch the second data set, create a fresh
 * validator, run the instance comparison and finally call fileToSplunkIfNecessary. Each
 * propertyMap flattens an object into name-to-value pairs minus an exclusion list, and
 * checkForMismatches walks the old map, sending each pair to a type-specific test. Every failed
 * check becomes a text message in loggedMessages, which is only written to the Android error log.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import android.content.Context
import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.brivitra.patientengagement.authentication.login.models.AccessInformation
import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2017
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2024
import com.brivitra.patientengagement.authentication.login.models.GetPatientAccessesResponse
import com.brivitra.patientengagement.authentication.login.models.LoginConfigData
import com.brivitra.patientengagement.authentication.login.models.MyChartPatient
import com.brivitra.patientengagement.authentication.login.models.MyChartUser
import com.brivitra.patientengagement.authentication.login.models.ServerConfigData
import com.brivitra.patientengagement.authentication.login.models.TwoFactorAuthenticationStatus
import com.brivitra.patientengagement.authentication.models.TicketEncryptionMethod
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.LoginRequest
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI
import com.brivitra.patientengagement.core.component.util.getMyChartRefComponentAPI
import com.brivitra.patientengagement.core.model.ReportableIssue
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.core.utilities.GsonUtil
import com.brivitra.patientengagement.core.utilities.StringUtils
import java.lang.reflect.Modifier
import kotlin.reflect.KProperty1
import kotlin.reflect.KVisibility
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Instances are single-use collectors: messages pile up in loggedMessages across calls, so the
 * companion creates a new validator for each comparison run.
 */
class HeadlessAuthValidator {

    /**
     * Filled by assertCondition whenever a check fails, and directly by the companion when the
     * repeated login fails; read only by fileToSplunkIfNecessary, so it stays empty when
     * everything matches.
     */
    val loggedMessages = mutableListOf<String>()

    /**
     * Flattens the response into one map keyed by property name, so fields of loginData, userData
     * and serverData are compared as if they sat on the response itself.
     */
    private fun AuthenticateResponse.propertyMap(): Map<String, Any?> {
        val exclude = listOf(
            "allowTrustedDevices",
            "communityConsentStatus",
            "homeUrl",
            "isAdmitted",
            "isCareCompanionEnrolled",
            "isFinlandEnv",
            "isInED",
            "launchedForTheUserContext",
            "loginState",
            "maskedEmail",
            "maskedPhone",
            "nowContextId",
            "photoBlobResourceTicket",
            "termsConditions",
            "twoFactorAllowedDestinations",
            "pushNotificationDetails"
        )

        val excludeExtras = listOf(
            "patientData",
            "ticket",
            "ticketTimeout",
            "selectedEncryptionMethod",
            "webServerTechnology"
        )

        // The three container properties are dropped and replaced by the members of their runtime
        // classes. If two classes share a property name, associate keeps the last one, so the
        // order here decides which value wins.
        val props = AuthenticateResponse::class.memberProperties.filter { it.name !in listOf("loginData", "userData", "serverData") } +
                loginData::class.memberProperties +
                userData::class.memberProperties +
                serverData::class.memberProperties

        // Names in either exclusion list and private properties are left out; both maps go through
        // the same filter, so their keys line up.
        val properties = (props).filter { !exclude.union(excludeExtras).contains(it.name) && it.visibility != KVisibility.PRIVATE }

        // Each property must be read from the object that declares it. The declaring class is
        // found by matching its name in the property's string form, and the first matching branch
        // wins.
        return properties.associate { property ->
            property.name to when {
                // The cast lets get accept loginData as the receiver; with the plain type the call
                // would not compile.
                property.toString().contains(".LoginConfigData") -> {
                    @Suppress("UNCHECKED_CAST")
                    property as KProperty1<LoginConfigData, Any?>
                    property.get(loginData)
                }
                property.toString().contains(".MyChartUser") -> {
                    @Suppress("UNCHECKED_CAST")
                    property as KProperty1<MyChartUser, Any?>
                    property.get(userData)
                }
                property.toString().contains(".ServerConfigData") -> {
                    @Suppress("UNCHECKED_CAST")
                    property as KProperty1<ServerConfigData, Any?>
                    property.get(serverData)
                }
                else -> {
                    @Suppress("UNCHECKED_CAST")
                    property as KProperty1<AuthenticateResponse, Any?>
                    property.get(this)
                }
            }
        }
    }

    /**
     * The first argument is the response the app is using and is treated as "new"; the second
     * comes from the repeated login and is treated as "old".
     */
    fun validateNewLoginForInternalBuilds(liveLoginAuthResponse: AuthenticateResponse, oldLoginAuthResponse: AuthenticateResponse) {
        // Compare against a deep copy of the response, so the live one, which the app goes on
        // using on the main thread, is neither mutated nor swapped
        val gson = GsonUtil.getGson(AuthenticateResponse::class.java)
        val newLoginAuthResponse = gson.fromJson(
            gson.toJson(liveLoginAuthResponse),
            AuthenticateResponse::class.java
        )

        // simple props
        var oldProps = oldLoginAuthResponse.propertyMap()
        var newProps = newLoginAuthResponse.propertyMap()

        // For non-patient users the nickname is never compared.
        if (!newLoginAuthResponse.userData.isPatient) {
            oldProps = oldProps.filter { it.key != "nickname" }
            newProps = newProps.filter { it.key != "nickname" }

            // When the new response has no patient data, a feature the old response lists is added
            // to the new set before comparing. Example: old {A, SHARE_EVERYWHERE}, new {A} gives
            // new {A, SHARE_EVERYWHERE}, so no message is logged for that feature.
            if (newLoginAuthResponse.userData.patientData.isEmpty()) {
                if (oldLoginAuthResponse.userData.available2017Features.contains(EpicServicesAvailable2017.SHARE_EVERYWHERE)) {
                    val newAvailable2017Features = newLoginAuthResponse.userData.available2017Features.toMutableSet()
                    newAvailable2017Features.add(EpicServicesAvailable2017.SHARE_EVERYWHERE)
                    newProps = newProps.plus(Pair("available2017Features", newAvailable2017Features.toSet()))
                }

                if (oldLoginAuthResponse.userData.available2024Features.contains(EpicServicesAvailable2024.MO_TRACK_MY_HEALTH)) {
                    val newAvailable2024Features = newLoginAuthResponse.userData.available2024Features.toMutableSet()
                    newAvailable2024Features.add(EpicServicesAvailable2024.MO_TRACK_MY_HEALTH)
                    newProps = newProps.plus(Pair("available2024Features", newAvailable2024Features.toSet()))
                }
            }
        }

        // Used only as the prefix of mismatch messages; an empty string when there is no nickname.
        val personInfo = newLoginAuthResponse.userData.nickname ?: ""
        checkForMismatches(oldProps, newProps, personInfo)
    }

    /**
     * Entries are paired by position, so both lists must be in the same order for the per-patient
     * comparison to mean anything.
     */
    fun validateNewLoginForPatientAccesses(newUser: MyChartUser, oldMyChartPatients: List<MyChartPatient>) {
        val newUserAccesses = newUser.patientData

        // Passes if the counts of entries with a non-blank relationshipID agree, or if the total
        // counts agree. Example: old 3 entries (2 with IDs) and new 2 (both with IDs) pass here.
        assertCondition(
            oldMyChartPatients.filter { !it.relationshipID.isNullOrBlank() }.size == newUserAccesses.filter { !it.relationshipID.isNullOrBlank() }.size ||
                oldMyChartPatients.size == newUserAccesses.size,
            "Mismatch in number of patient accesses. Old (${oldMyChartPatients.size}) | new (${newUserAccesses.size})"
        )

        // Per-patient comparison needs equal sizes; in the example above the method stops after
        // the count check.
        if (oldMyChartPatients.size != newUserAccesses.size) {
            return
        }

        // Only the new patient is copied through Gson before mapping; the old list entries are
        // mapped as they are.
        oldMyChartPatients.zip(newUserAccesses).forEachIndexed { _, pair ->
            var oldProps = pair.first.propertyMap()

            // compare against a deep copy of the new patient
            val gson = GsonUtil.getGson(MyChartPatient::class.java)
            var newPropsPatient = gson.fromJson(
                gson.toJson(pair.second),
                MyChartPatient::class.java
            )
            var newProps = newPropsPatient.propertyMap()

            // The entry whose accountId equals the user's own is the user's self-access, and its
            // internal ID and context ID are left out of the comparison.
            val isPatAccess = pair.second.accountId == newUser.accountId
            val personInfo = if (isPatAccess) "${pair.second.nickname} (patAccess)" else pair.second.nickname ?: ""

            if (isPatAccess) {
                oldProps = oldProps.filterNot { it.key == "internalPatientID" || it.key == "nowContextId" }
                newProps = newProps.filterNot { it.key == "internalPatientID" || it.key == "nowContextId" }
            }

            // Feature information is only compared once the new patient's features are fully
            // loaded; otherwise it is dropped from both sides.
            if (pair.second.featureLoadStatus != IAuthenticationComponentAPI.FeatureLoadStatus.FULLY_LOADED) {
                oldProps = oldProps.filterNot { it.key == "featureInformation" }
                newProps = newProps.filterNot { it.key == "featureInformation" }
            }

            checkForMismatches(oldProps, newProps, personInfo)
        }
    }

    /**
     * Uses the runtime class of the patient, and judges visibility by the Java field or getter
     * modifiers rather than KVisibility.
     */
    private fun MyChartPatient.propertyMap(): Map<String, Any?> {
        val exclude = listOf(
            "accessExpirationDate",
            "accessExpirationDateISO",
            "homeUrl",
            "isAdmitted",
            "isCareCompanionEnrolled",
            "isInED",
            "needsDataFromHomeDeployment",
            "photoBlobResourceTicket",
        )
        val excludeExtras = listOf(
            "isContextForRedeemedOauthToken",
            "photo",
            "proxyRelationshipStatusString"
        )

        return this::class.memberProperties
            .filter {
                val isExcluded = exclude.union(excludeExtras).contains(it.name)
                // A property with neither a Java field nor a Java getter counts as not public and
                // is skipped.
                val isFieldPublic = it.javaField?.let { field -> !Modifier.isPrivate(field.modifiers) } ?: false
                val isGetterPublic = it.javaGetter?.let { getter -> !Modifier.isPrivate(getter.modifiers) } ?: false
                !isExcluded && (isFieldPublic || isGetterPublic)
            }
            .associate {
                @Suppress("UNCHECKED_CAST")
                it as KProperty1<MyChartPatient, Any?>
                Pair(it.name, it.get(this))
            }
    }

    /**
     * Returns the predicate, so a caller can run follow-up checks only when the first one failed,
     * as testAccessInformation does.
     */
    private fun assertCondition(predicate: Boolean, err: String): Boolean {
        if (!predicate) {
            loggedMessages.add(err)
        }
        return predicate
    }

    // Gathers differences between two collections and adds messages to loggedMessages
    private fun checkForMismatches(oldProps: Map<String, Any?>, newProps: Map<String, Any?>, person: String) {
        // basic check of property count
        assertCondition(
            oldProps.size == newProps.size,
            "property count does not match. Old response = ${oldProps.size}, new response = ${newProps.size}"
        )

        // Only the old map's keys are visited. A key that exists only in the new map is caught by
        // nothing but the count check, and a key missing from the new map reads as null.
        for (pair in oldProps) {
            val (key, oldVal) = pair
            val newVal = newProps[key]

            if (oldVal == null && newVal == null) {
                continue
            }

            // usernames are compared case-insensitively
            if (key == "username") {
                // A non-String value becomes null here, so two non-String usernames compare equal.
                val oldUsername = oldVal as? String
                val newUsername = newVal as? String
                assertCondition(
                    oldUsername?.lowercase() == newUsername?.lowercase(),
                    "auth usernames do not match despite case insensitivity. old | new = $oldUsername | $newUsername"
                )
                continue
            }

            // a deleted login is only checked further when the old login succeeded
            if ((newVal as? LoginStatus) == LoginStatus.LoginDeleted && (oldVal as? LoginStatus) != LoginStatus.Success) {
                continue
            }

            // Each test returns true only when both values have its type, and it has then logged
            // any mismatch itself; false falls through to the next branch.
            if (testAccessInformation(oldVal, newVal)) {
                // The security point collection must have the same item
            } else if (testTwoFactorStatus(oldVal, newVal)) {
                // The 2FA status
            } else if (testFeatureLoadStatus(oldVal, newVal)) {
                // the feature load status
            } else if (oldVal is String? && newVal is String?) {
                // A null on one side also lands here when the other side is a String, because
                // String? matches null.
                assertCondition(
                    StringUtils.normalize(oldVal) == StringUtils.normalize(newVal),
                    "$person: String equatable eval failed for .$key -- old | new = $oldVal | $newVal"
                )
            } else if (oldVal is List<*>? && newVal is List<*>? && (oldVal.isNullOrEmpty() || newVal.isNullOrEmpty())) {
                // lists that are non-empty on both sides go to the equality check below
                assertCondition(
                    oldVal.isNullOrEmpty() && newVal.isNullOrEmpty(),
                    "$person: List equatable eval failed for .$key -- old | new = $oldVal | $newVal"
                )
            } else if (newVal == null && oldVal == null) {
                assertCondition(
                    false,
                    "$key is not Equatable"
                )
            } else {
                // Fallback for all other types: plain equals. For example, null against a non-null
                // enum fails here.
                assertCondition(
                    oldVal == newVal,
                    "$person: Equatable eval failed for .$key -- old | new = $oldVal | $newVal"
                )
            }
        }
    }

    /**
     * Returns the items of other that are not in this list as insertions, and the items of this
     * list that are not in other as removals. Example: [b, c].difference([a, b]) gives insertions
     * [a] and removals [c].
     */
    private fun List<String>.difference(other: List<String>): Difference {
        val insertions = other.filter { !this.contains(it) }
        val removals = this.filter { !other.contains(it) }
        return Difference(insertions, removals)
    }

    /**
     * Writes one error-log line per collected message, tagged with the prefix, the account and the
     * organization; it writes nothing when no check failed.
     */
    fun fileToSplunkIfNecessary(user: MyChartUser, loginRequest: LoginRequest, messagePrefix: String) {
        loggedMessages.forEach { Log.e(LOG_TAG, "$messagePrefix, ${user.accountId} at ${loginRequest.phonebookEntry.orgId}: $it") }
    }

    private fun ReportableIssue.printToConsole() {
        Log.e(LOG_TAG, this.getLogMessage())
    }

    /**
     * Returns true whenever both values are AccessInformation, whatever the outcome, so
     * checkForMismatches does not compare them again.
     */
    private fun testAccessInformation(oldValue: Any?, newValue: Any?): Boolean {
        if (oldValue == null || oldValue !is AccessInformation) {
            return false
        }

        if (newValue == null || newValue !is AccessInformation) {
            return false
        }

        // The message is built before the check runs. Only when the whole objects differ are the
        // security points examined one by one.
        if (!assertCondition(oldValue == newValue, "OAuth_error: Access Information diff: ${newValue.enabledFeatures.difference(oldValue.enabledFeatures)}")) {
            val newSecurityPoints = newValue.enabledFeatures.toSet().toList()
            // Both lists are deduplicated first. With new as the receiver, insertions are points
            // present only in the old list, and removals are points present only in the new list.
            val diff = newSecurityPoints.difference(oldValue.enabledFeatures.toSet().toList())
            assertCondition(diff.insertions.isEmpty(), "New response is missing 1+ (fewer than old response) security points: \nOld:${oldValue}\nNew:${newValue}")
            assertCondition(diff.removals.isEmpty(), "New response has 1+ (more than old response) additional security points not found in the old response: \nOld:${oldValue}\nNew:${newValue}")
        }

        return true
    }

    /**
     * Only a move into FAILED is reported. For example, LOADED to FAILED logs a message, while
     * FAILED to FAILED or FAILED to any other status does not.
     */
    private fun testFeatureLoadStatus(oldValue: Any?, newValue: Any?): Boolean {
        if (oldValue == null || oldValue !is IAuthenticationComponentAPI.FeatureLoadStatus) {
            return false
        }

        val actual = newValue as? IAuthenticationComponentAPI.FeatureLoadStatus ?: return false

        assertCondition(
            actual != IAuthenticationComponentAPI.FeatureLoadStatus.FAILED ||
                oldValue == IAuthenticationComponentAPI.FeatureLoadStatus.FAILED,
            "Feature load status failed for the new service but did not for the old one ($oldValue)"
        )

        return true
    }

    /**
     * Checks each old 2FA status against the new statuses it may map to; the else branch covers
     * every other old status and requires LaunchActivity.
     */
    private fun testTwoFactorStatus(oldValue: Any?, newValue: Any?): Boolean {
        if (oldValue == null || oldValue !is TwoFactorAuthenticationStatus) {
            return false
        }

        val newStatus = newValue as? TwoFactorAuthenticationStatus ?: return false

        // NotRequired and Disabled count as the same outcome, so a switch between them is not
        // reported.
        when (oldValue) {
            TwoFactorAuthenticationStatus.Unknown -> {
                assertCondition(
                    newStatus == TwoFactorAuthenticationStatus.Unknown,
                    "Old 2FA is listed as unknown, but new value is not (value is $newStatus)"
                )
            }
            TwoFactorAuthenticationStatus.NotRequired,
            TwoFactorAuthenticationStatus.Disabled -> {
                assertCondition(
                    newStatus == TwoFactorAuthenticationStatus.NotRequired ||
                        newStatus == TwoFactorAuthenticationStatus.Disabled,
                    "2FA formerly skipped 2FA but new OAuth lists as required (value is $newStatus)"
                )
            }
            TwoFactorAuthenticationStatus.EnrollmentRequired -> {
                assertCondition(
                    newStatus == TwoFactorAuthenticationStatus.EnrollmentRequired,
                    "2FA formerly required enrollment but new OAuth service does not (value is $newStatus)"
                )
            }

            else -> {
                assertCondition(
                    newStatus == TwoFactorAuthenticationStatus.LaunchActivity,
                    "Old service indicates that standard 2FA should begin, but the new service does not (old = $oldValue, new = $newStatus)"
                )
            }
        }

        return true
    }

    companion object {
        /**
         * Shared by every error-log line this class writes.
         */
        const val LOG_TAG = "MyChart Authentication Validation"

        /**
         * Runs the work on Dispatchers.Default within the process-wide lifecycle scope, so the
         * network calls stay off the main thread and are not tied to any screen.
         */
        private fun newCoroutine(block: suspend CoroutineScope.() -> Unit): Job {
            return ProcessLifecycleOwner.get().lifecycleScope.launch(
                context = Dispatchers.Default,
                block = block
            )
        }

        /**
         * Repeats the login in the background and compares its response with [newLoginAuthResponse].
         *
         * @param newLoginAuthResponse the response object from logging in to a session as user context
         * @param newLoginRequest The request to login as the user context
         */
        @JvmStatic
        fun validateNewLoginForInternalBuilds(
            newLoginAuthResponse: AuthenticateResponse,
            newLoginRequest: LoginRequest
        ) {
            // Nothing happens unless the app component and authHostingApi exist, the app is
            // initialized and unlocked, error logging is enabled, and the login was a non-legacy,
            // non-central password login encrypted with OAUTH2_WITH_AES128.
            getApplicationComponentAPI()?.also { appComponent ->
                authHostingApi?.also { hostingApi ->
                    if (appComponent.isInitialized && !appComponent.isLocked &&
                        !hostingApi.isErrorLoggingForAuthDisabled &&
                        newLoginRequest.authType == LoginRequest.AuthType.PASSWORD &&
                        !newLoginRequest.useLegacyAuthentication && !newLoginRequest.isWithCentral &&
                        newLoginAuthResponse.userData.selectedEncryptionMethod == TicketEncryptionMethod.OAUTH2_WITH_AES128
                    ) {
                        newCoroutine {
                            // Reuses the phonebook entry, username and auth value of the original
                            // request, so the same account is logged in a second time.
                            val oldLoginAuthRequest =
                                LoginRequest(newLoginRequest.phonebookEntry, newLoginRequest.username, newLoginRequest.authValue, LoginRequest.AuthType.PASSWORD, false, false, null, true)

                            // A null response ends the run silently.
                            val loginResponse = LoginWebServiceAPI.performLogin(oldLoginAuthRequest)

                            // nothing to compare without a response
                            loginResponse?.also {
                                val headlessValidator = HeadlessAuthValidator()

                                val msgContext = "OAuth mismatch (user context) w/ login statuses ${it.loginStatus.name}|${newLoginAuthResponse.loginStatus.name}"
                                // A failed repeated login is not compared field by field; only a
                                // single message naming the username is recorded. Both branches
                                // then write their messages out.
                                if (it.loginStatus != LoginStatus.Failed) {
                                    headlessValidator.validateNewLoginForInternalBuilds(
                                        newLoginAuthResponse,
                                        it
                                    )

                                    headlessValidator.fileToSplunkIfNecessary(newLoginAuthResponse.userData, newLoginRequest, msgContext)
                                } else {
                                    headlessValidator.loggedMessages.add("Old login failed for ${oldLoginAuthRequest.username}")
                                    headlessValidator.fileToSplunkIfNecessary(newLoginAuthResponse.userData, newLoginRequest, msgContext)
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Loads the patient accesses in the background and compares them with those of [newUser].
         *
         * @param newUser the user object after it's been handled by the OAuth procedure
         * @param newLoginRequest The request to login as the user context
         */
        @JvmStatic
        fun validateNewLoginForPatientAccesses(
            context: Context,
            newUser: MyChartUser,
            newLoginRequest: LoginRequest
        ) {
            // Requires a user context with an organization, the MyChartRef component and an
            // initialized app.
            getApplicationComponentAPI()?.userContext?.also { userContext ->
                userContext.organization?.also { organization ->
                    getMyChartRefComponentAPI()?.also { myChartRef ->
                        getApplicationComponentAPI()?.also { appComponent ->
                            if (appComponent.isInitialized) {
                                val hostingApi = authHostingApi
                                // Unlike the login check, a missing authHostingApi does not block
                                // this one, and there is no locked-app check.
                                if ((hostingApi == null || !hostingApi.isErrorLoggingForAuthDisabled) &&
                                    newLoginRequest.authType == LoginRequest.AuthType.PASSWORD &&
                                    !newLoginRequest.useLegacyAuthentication && !newLoginRequest.isWithCentral &&
                                    newUser.selectedEncryptionMethod == TicketEncryptionMethod.OAUTH2_WITH_AES128
                                ) {
                                    newCoroutine {
                                        // Push is reported as supported only if the organization
                                        // offers remote proxy access and notification permission
                                        // is granted.
                                        val supportsPush = organization.isFeatureAvailable(SupportedFeature.REMOTE_PROXY_ACCESS) &&
                                            myChartRef.getNotificationPermissionGranted(context)

                                        // A null result becomes an empty response, so the count
                                        // check then compares the user's accesses against zero.
                                        val patientAccessesResponse = LoginWebServiceAPI.getPatientAccesses(userContext, supportsPush) ?: GetPatientAccessesResponse()

                                        if (newUser.isPatient) {
                                            // add a deep copy of the user as the first patient access
                                            val gson = GsonUtil.getGson(MyChartPatient::class.java)
                                            val patAccess = gson.fromJson(
                                                gson.toJson(newUser),
                                                MyChartPatient::class.java
                                            )

                                            // Put at index 0 so that the user's own access is the
                                            // first item in the positional pairing.
                                            patientAccessesResponse.add(0, patAccess)
                                        }

                                        val accessEvaluator = HeadlessAuthValidator()
                                        // The fetched list plays the old side and
                                        // newUser.patientData the new side.
                                        accessEvaluator.validateNewLoginForPatientAccesses(newUser, patientAccessesResponse)
                                        accessEvaluator.fileToSplunkIfNecessary(newUser, newLoginRequest, "OAuth mismatch (patientAccess context)")
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds the result of difference; see there for which side each list describes.
     */
    private data class Difference(
        val insertions: List<String>,
        val removals: List<String>
    )
}
