/*
 * Every property has a default, so a newly built response reports LoginServerError with empty
 * user, login and server data.
 */
package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.authentication.login.utilities.LoginStatus

/**
 * The server's answer to an authenticate request: the login status, the signed-in user, and the
 * login and server settings. [loginState] is kept on the device only and never serialised.
 */
class AuthenticateResponse {
    val loginStatus: LoginStatus = LoginStatus.LoginServerError
    /**
     * The only var, so the user data can be replaced after construction.
     */
    var userData: MyChartUser = MyChartUser()
    val loginData: LoginConfigData = LoginConfigData()
    val serverData: ServerConfigData = ServerConfigData()

    @Transient
    val loginState: LoginState = LoginState()
}
