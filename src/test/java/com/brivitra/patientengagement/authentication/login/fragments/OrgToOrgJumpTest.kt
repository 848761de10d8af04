package com.brivitra.patientengagement.authentication.login.fragments

import android.content.Intent
import com.brivitra.patientengagement.core.session.MyChartOrgToOrgJumpManager
import com.brivitra.patientengagement.stubs.StandInServer
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport.idleUntil
import epic.mychart.android.library.springboard.DeepLinkMainActivity
import epic.mychart.android.library.springboard.StartTestSupport.firstCard
import epic.mychart.android.library.springboard.StartTestSupport.launch
import epic.mychart.android.library.springboard.StartTestSupport.text
import epic.mychart.android.library.springboard.StartTestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J8: an org-to-org jump link signs in at the other organization with its OAuth token (PerformOrgToOrgJump). */
@RunWith(RobolectricTestRunner::class)
class OrgToOrgJumpTest {
    private val server = StandInServer.start(0)

    @After
    fun stop() {
        StartTestSupport.logOut(server)
    }

    @Test
    fun theJumpLinkLogsInAtItsOrganizationAndReachesTheMainScreen() {
        val main = launch(server)
        firstCard(main)
        val app = shadowOf(main.get().application)
        MyChartOrgToOrgJumpManager.startOrgJump("epichttp://tokenlogin?oauthtoken=tok-lwong-oauth&orgid=1002")
        val jump = app.nextStartedActivity
        assertEquals(DeepLinkMainActivity::class.java.name, jump.resolveActivity(main.get().packageManager).className)
        main.newIntent(jump)
        var next: Intent? = null
        idleUntil { app.nextStartedActivity?.also { next = it } != null }
        main.newIntent(next!!)
        val text = text(main.get().window.decorView)
        assertTrue(text.toString(), "Signed in as Leo Wong" in text)
    }
}
