package com.brivitra.patientengagement.authentication.login.utilities

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test

class LoginStatusTest {

    @Test
    fun decodesKnownCodesFromTheServerAndItsJson() {
        assertEquals(LoginStatus.PasswordExpired, LoginStatus.getEnum(3))
        assertEquals(LoginStatus.SecondaryLoginDeviceNotFound, LoginStatus.getEnum(4005))
        assertEquals(LoginStatus.RedirectToHome, Gson().fromJson("\"40\"", LoginStatus::class.java))
    }

    @Test
    fun unknownCodeIsAServerError() {
        assertEquals(LoginStatus.LoginServerError, LoginStatus.getEnum(17))
    }
}
