package com.brivitra.patientengagement.authentication.login.views

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.viewpager2.widget.ViewPager2
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.fragments.LoginFragment
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus
import com.brivitra.patientengagement.core.component.util.getAuthenticationComponentAPI
import com.brivitra.patientengagement.stubs.StandInServer
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.preferences.MyChartPreferencesActivity
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport.idleUntil
import epic.mychart.android.library.springboard.StartTestSupport
import epic.mychart.android.library.springboard.StartTestSupport.click
import epic.mychart.android.library.springboard.StartTestSupport.firstCard
import epic.mychart.android.library.springboard.StartTestSupport.launch
import epic.mychart.android.library.utilities.PreferenceStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The card's account help (forgot password, need help, sign-up), removing its organization with its restricted-access token and saved username, and demo mode from the login screen's Settings. */
@RunWith(RobolectricTestRunner::class)
class AccountHelpTest {
    private val server = StandInServer.start(0)

    @After
    fun stop() {
        StartTestSupport.logOut(server)
        RuntimeEnvironment.getApplication().getSharedPreferences("_sys", Context.MODE_PRIVATE).edit().remove("Preference_Webservers").commit()
    }

    @Test
    fun theCardsHelpOpensTheOrganizationsPagesAndRemovingItDropsItsCardAndToken() {
        // The token is stored before launch, under the key read for the prelogin COVID status, so
        // the first card already shows its COVID widget.
        RuntimeEnvironment.getApplication().getSharedPreferences("_sys", Context.MODE_PRIVATE).edit()
            .putString("Preference_RestrictedAccessToken_PreloginCovidStatus", "1001^nriley").commit()
        val main = launch(server)
        val activity = main.get()
        val card = firstCard(main)
        assertTrue(card.uiState.value.showCovidWidget)
        // Each call takes the next intent started since the previous call, so every check below
        // sees only the activity started by the click just before it.
        val started = { shadowOf(activity.application).nextStartedActivity }

        val view = StartTestSupport.cardView(main, card)
        click(view, activity.getString(R.string.wp_login_forgot_login_info))
        val forgot = ShadowDialog.getLatestDialog()
        click(forgot.window!!.decorView, "Reset RiverChart password")
        assertEquals(server.url("/northriver/recover-password"), started().getStringExtra("titled web url"))
        click(forgot.window!!.decorView, activity.getString(R.string.wp_login_need_more_help))
        val help = ShadowDialog.getLatestDialog() as AlertDialog
        // Position 0 of the need-more-help list starts an intent whose data is a phone number.
        shadowOf(help.listView).performItemClick(0)
        assertEquals("tel:555-0101", started().dataString)
        // The forgot dialog is closed before the card is clicked again.
        forgot.dismiss()
        click(view, activity.getString(R.string.wp_account_management_sign_up))
        assertEquals(server.url("/northriver/signup"), started().getStringExtra("titled web url"))

        PreferenceStore.putBoolean(MyChartManager.sPrefKeyDemoMode, false) // out of demo mode, whose reload makes every org a favourite
        val login = activity.supportFragmentManager.fragments.filterIsInstance<LoginFragment>().single()
        val north = login.loginLiveModel.favoriteOrgs.first().phonebookEntry as WebServer
        // A username is saved so that its removal along with the organization can be checked
        // below.
        north.saveUsername("nriley")
        click(view, activity.getString(R.string.wp_login_remove_org_button))
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Removal is asynchronous. The wait ends only when the model's favourites are the other
        // two organizations, in that order, and the pager's page count agrees.
        assertTrue(idleUntil { login.loginLiveModel.favoriteOrgs.map { it.orgId } == listOf("1002", "1000") && (login.requireView() as ViewPager2).adapter!!.itemCount == 2 })
        assertFalse(getAuthenticationComponentAPI()!!.hasRestrictedAccessToken(PreloginCovidStatus, "1001"))
        assertEquals("", north.savedUsername)

        // Demo mode turned on in the login screen's Settings makes every organization a favourite card again.
        assertTrue(shadowOf(activity).clickMenuItem(shadowOf(activity).optionsMenu.getItem(0).itemId))
        // The intent started by the first options-menu item opens the settings screen, built here
        // as its own activity.
        val settings = Robolectric.buildActivity(MyChartPreferencesActivity::class.java, started()).setup().get()
        click(settings.window.decorView, "Demo mode")
        // The wait passes once the pager has three pages again, one more than after the removal.
        assertTrue(idleUntil { (login.requireView() as ViewPager2).adapter!!.itemCount == 3 })
    }
}
