package com.brivitra.patientengagement.authentication.passkey

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.stubs.device.CredentialProviderStandIn
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J6: a MyChart page's passkey requests through the WebView bridge get the stand-in provider's answers. */
@RunWith(RobolectricTestRunner::class)
class PasskeyWebListenerTest {

    @Test
    fun aPagesGetRequestIsAnsweredWithThePasskeyItCreated() {
        CredentialProviderStandIn.install(ApplicationProvider.getApplicationContext())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val webView = WebView(activity).apply { loadUrl("https://mychart.northriver.example/passkeys") }
        val listener = PasskeyWebListener(webView, activity, MainScope())
        fun reply(type: String, options: String): String {
            listener.onPasskeyRequest("""{"type":"$type","request":${org.json.JSONObject.quote(options)}}""")
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(webView).lastEvaluatedJavascript
        }

        val created = reply("create", """{"challenge":"Y3JlYXRl","rp":{"id":"mychart.northriver.example","name":"North River"},
            "user":{"id":"TlItMTAwMS0wOQ","name":"ksato","displayName":"Kai Sato"},"pubKeyCredParams":[{"type":"public-key","alg":-7}]}""")
        val id = Regex("""\\"id\\":\\"([\w-]+)""").find(created)!!.groupValues[1]
        val got = reply("get", """{"challenge":"Z2V0","rpId":"mychart.northriver.example","allowCredentials":[]}""")
        assertTrue(got, got.contains("""[\"success\",{\"id\":\"$id\"""") && got.contains("""\"get\"]"""))
    }
}
