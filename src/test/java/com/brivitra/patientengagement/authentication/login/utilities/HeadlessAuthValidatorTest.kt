/*
 * Checks the internal-build validator that repeats a headless login the legacy way. After a real
 * login, its log lines must name the mismatches in the user context and in the patient-access
 * context. Comparing a response must also leave the app's own user object in place.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse
import com.brivitra.patientengagement.stubs.StandInServer
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport.idleUntil
import epic.mychart.android.library.springboard.DeepLinkMainActivity
import epic.mychart.android.library.springboard.StartTestSupport.launch
import epic.mychart.android.library.springboard.StartTestSupport.logIn
import epic.mychart.android.library.springboard.StartTestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** On this internal build a headless (OAuth) password login and its patient accesses are loaded again the legacy way and their differences logged. */
@RunWith(RobolectricTestRunner::class)
class HeadlessAuthValidatorTest {
    private val server = StandInServer.start(0)

    @After
    fun stop() {
        StartTestSupport.logOut(server)
    }

    @Test
    fun aHeadlessLoginAndItsPatientAccessesAreComparedWithTheLegacyOnesAndTheirMismatchesReported() {
        val main = launch(server)
        assertEquals(DeepLinkMainActivity::class.java.name, logIn(main, "dmorgan", "river-pass-2")?.component?.className)
        // A lambda rather than a list, so each call re-reads the log tag and sees reports logged
        // after this line.
        val reports = { ShadowLog.getLogsForTag(HeadlessAuthValidator.LOG_TAG).map { it.msg } }
        assertTrue(idleUntil { reports().any { "user context" in it } && reports().any { "patientAccess context" in it } })
        // Passing reports() as the message prints every log line when the assertion fails.
        assertTrue(reports().toString(), reports().any { "user context" in it && "NR-1001-02 at 1001" in it && "missing 1+" in it && "BILLING" in it })
        assertTrue(reports().toString(), reports().any { "patientAccess context), NR-1001-02 at 1001" in it && "additional" in it && "HEALTHREMINDERS" in it })
    }

    @Test
    fun aUserWithoutNicknameIsComparedOnACopyThatLeavesTheAppsUserInPlace() {
        val live = AuthenticateResponse()
        val user = live.userData
        // Both responses are fresh ones with no nickname. assertSame then proves the live response
        // still holds the very same userData instance after the comparison.
        HeadlessAuthValidator().validateNewLoginForInternalBuilds(live, AuthenticateResponse())
        assertSame(user, live.userData)
    }
}
