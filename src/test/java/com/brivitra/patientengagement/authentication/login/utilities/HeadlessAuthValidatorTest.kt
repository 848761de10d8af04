package com.brivitra.patientengagement.authentication.login.utilities

import com.brivitra.patientengagement.stubs.StandInServer
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport.idleUntil
import epic.mychart.android.library.springboard.DeepLinkMainActivity
import epic.mychart.android.library.springboard.StartTestSupport.launch
import epic.mychart.android.library.springboard.StartTestSupport.logIn
import epic.mychart.android.library.springboard.StartTestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** J10: on this internal build a headless (OAuth) password login is repeated the legacy way and its differences are logged. */
@RunWith(RobolectricTestRunner::class)
class HeadlessAuthValidatorTest {
    private val server = StandInServer.start(0)

    @After
    fun stop() {
        StartTestSupport.logOut(server)
    }

    @Test
    fun aHeadlessLoginIsComparedWithTheLegacyOneAndItsMismatchReported() {
        val main = launch(server)
        assertEquals(DeepLinkMainActivity::class.java.name, logIn(main, "dmorgan", "river-pass-2")?.component?.className)
        val reports = { ShadowLog.getLogsForTag(HeadlessAuthValidator.LOG_TAG).map { it.msg } }
        assertTrue(idleUntil { reports().isNotEmpty() })
        assertTrue(reports().toString(), reports().any { "NR-1001-02 at 1001" in it && "missing 1+" in it && "BILLING" in it })
    }
}
