/*
 * Opens a signed-in page by its deep link and drives the passkey JavaScript bridge that the page's
 * web view exposes, through a create, a get and a malformed get. Each request is passed to the
 * listener as JSON. The main looper is then idled so the posted reply runs, and the reply is read
 * as the last script the web view evaluated.
 */
package com.brivitra.patientengagement.authentication.passkey

import android.os.Looper
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI
import com.brivitra.patientengagement.core.utilities.PrintUtil
import com.brivitra.patientengagement.stubs.StandInServer
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.prelogin.phonebook.PhonebookTestSupport.idleUntil
import epic.mychart.android.library.springboard.StartTestSupport
import epic.mychart.android.library.springboard.WebTestSupport
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A MyChart page opened by its link gets the passkey bridge, whose requests the stand-in provider answers. */
@RunWith(RobolectricTestRunner::class)
class PasskeyWebListenerTest {
    private val server = StandInServer.start(0)

    @After
    fun stop() = StartTestSupport.logOut(server)

    @Test
    fun aPagesGetRequestIsAnsweredWithThePasskeyItCreated() {
        WebTestSupport.online()
        val main = StartTestSupport.launch(server)
        // The intent returned by the login is delivered to the running main screen.
        main.newIntent(StartTestSupport.logIn(main, "nriley", "river-pass-1"))
        val links = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI::class.java)!!
        val app = shadowOf(main.get().application)
        idleUntil { generateSequence { app.nextStartedActivity }.none() } // the screens the login opened (the welcome wizard)
        assertTrue(links.tryOpenUrl(main.get(), "epichttp://passkeys"))
        val opened = app.nextStartedActivity
        val page = Robolectric.buildActivity(ComponentActivity::class.java, opened).setup().get()
        // The page first shows the print notice, and back closes it so the web view underneath can
        // be used.
        assertTrue(idleUntil { page.supportFragmentManager.fragments.singleOrNull() is PrintUtil.PrintNoticeFragment })
        page.onBackPressedDispatcher.onBackPressed()
        val webView = WebTestSupport.page(page)
        webView.loadUrl("https://mychart.northriver.example/passkeys") // passkeys are only offered to https pages
        val listener = shadowOf(webView).getJavascriptInterface("AndroidPasskeyWebListener") as PasskeyWebListener
        // The options go in as a JSON string value, quoted by JSONObject.quote, inside the object
        // that holds the type and the request.
        fun reply(type: String, options: String): String {
            listener.onPasskeyRequest("""{"type":"$type","request":${org.json.JSONObject.quote(options)}}""")
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(webView).lastEvaluatedJavascript
        }

        val created = reply("create", """{"challenge":"Y3JlYXRl","rp":{"id":"mychart.northriver.example","name":"North River"},
            "user":{"id":"TlItMTAwMS0wMQ","name":"nriley","displayName":"Nora Riley"},"pubKeyCredParams":[{"type":"public-key","alg":-7}]}""")
        // The created credential's id is pulled out of the escaped JSON in the reply, so the get
        // below can be checked against it.
        val id = Regex("""\\"id\\":\\"([\w-]+)""").find(created)!!.groupValues[1]
        val got = reply("get", """{"challenge":"Z2V0","rpId":"mychart.northriver.example","allowCredentials":[]}""")
        // The get must succeed with that same credential id, and its reply array must end with the
        // get tag.
        assertTrue(got, got.contains("""[\"success\",{\"id\":\"$id\"""") && got.contains("""\"get\"]"""))

        listener.onPasskeyRequest("""{"type":"get"}""") // no request options: the page gets an error, the app goes on
        shadowOf(Looper.getMainLooper()).idle()
        // The error reply starts its array with the error tag.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("""[\"error\","""))
    }
}
