package com.brivitra.patientengagement.authentication.login.utilities

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HeadlessAuthValidatorTest {

    private fun response(status: String, nickname: String, securityPoints: String) = Gson().fromJson(
        """{"loginStatus":"$status","userData":{"nickname":"$nickname","isPatient":true,"accountId":"A1",
           "featureInformation":{"enabledFeatures":[$securityPoints]}}}""",
        AuthenticateResponse::class.java
    )

    @Test
    fun reportsAChangedFieldAndTheTopLevelStatus() {
        val validator = HeadlessAuthValidator()
        validator.validateNewLoginForInternalBuilds(response("5", "Patricia", "\"APPTS\""), response("1", "Pat", "\"APPTS\""))

        assertTrue(validator.loggedMessages.toString(), validator.loggedMessages.any { ".nickname" in it && "Pat | Patricia" in it })
        assertTrue(validator.loggedMessages.toString(), validator.loggedMessages.any { ".loginStatus" in it })
    }

    @Test
    fun securityPointsMissingFromTheNewResponseAreReportedAsMissing() {
        val validator = HeadlessAuthValidator()
        validator.validateNewLoginForInternalBuilds(response("1", "Pat", "\"APPTS\""), response("1", "Pat", "\"APPTS\",\"BILLING\""))

        val pointMessages = validator.loggedMessages.filter { "security points" in it }
        assertEquals(validator.loggedMessages.toString(), 1, pointMessages.size)
        assertTrue(pointMessages[0].startsWith("New response is missing"))
    }
}
