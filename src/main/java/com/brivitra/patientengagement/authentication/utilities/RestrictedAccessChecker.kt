/*
 * Turns the optional authentication component API into a plain Boolean for callers in Java or
 * Kotlin.
 */
package com.brivitra.patientengagement.authentication.utilities

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.util.getAuthenticationComponentAPI

/** Asks the authentication component whether a restricted-access token is kept for an org. */
object RestrictedAccessChecker {
    /**
     * With no authentication API registered, the ?. call gives null, and null == true is false, so
     * the answer is then false.
     */
    @JvmStatic
    fun hasRestrictedAccessToken(type: IAuthenticationComponentAPI.RestrictedAccessTokenType, orgId: String): Boolean =
        getAuthenticationComponentAPI()?.hasRestrictedAccessToken(type, orgId) == true
}
