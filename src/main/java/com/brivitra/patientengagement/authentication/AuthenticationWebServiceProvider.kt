/*
 * Holds one shared AuthenticationWebServiceAPI, created once with the object, and returns that
 * same instance to every caller.
 */
package com.brivitra.patientengagement.authentication

/**
 * Hands out the authentication component's web service API.
 */
object AuthenticationWebServiceProvider {

    private val webServiceAPI = AuthenticationWebServiceAPI()

    @JvmStatic
    fun getWebServiceAPI(): AuthenticationWebServiceAPI = webServiceAPI
}
