package com.brivitra.patientengagement.authentication.login.models

import android.graphics.Color
import com.brivitra.patientengagement.core.session.IPETheme.BrandedColor
import com.brivitra.patientengagement.stubs.StandInServer
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginThemeTest {

    @Test
    fun coloursComeFromThePhonebookEntrysThemeColour() {
        val server = StandInServer.start(0)
        try {
            val context = PhonebookTestSupport.useCustomServer(server)
            val lake = PhonebookTestSupport.organization(PhonebookTestSupport.load(context).list, "1002")

            val theme = LoginTheme(context, lake)

            val purple = 0xff6a1b9a.toInt()
            assertEquals(purple, theme.getBrandedColor(context, BrandedColor.BAR_TINT_COLOR))
            assertEquals(Color.argb(68, 0x6a, 0x1b, 0x9a), theme.getBrandedColor(context, BrandedColor.HEADER_BACKGROUND_COLOR))
            // White text reads best on this purple, so it also becomes the tint.
            assertEquals(purple, theme.getBrandedColor(context, BrandedColor.TINT_COLOR))
            assertEquals(lake.getStatusBarTintColor(context), theme.getBrandedColor(context, BrandedColor.STATUS_BAR_TINT_COLOR))
        } finally {
            server.stop()
        }
    }
}
