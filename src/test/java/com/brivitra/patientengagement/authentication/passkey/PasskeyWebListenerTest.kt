package com.brivitra.patientengagement.authentication.passkey

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import java.lang.reflect.Proxy
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PasskeyWebListenerTest {

    @Test
    fun productionBuildsSendAnErrorToThePage() {
        val production = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IApplicationComponentAPI::class.java)) { _, method, _ ->
            if (method.name == "isProduction") true else if (method.returnType == java.lang.Boolean.TYPE) false else null
        } as IApplicationComponentAPI
        ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Application, production)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val webView = WebView(activity)
        PasskeyWebListener(webView, activity, MainScope())
            .onPasskeyRequest("""{"type":"get","request":"{}"}""")
        shadowOf(Looper.getMainLooper()).idle()
        val script = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(script, script.contains("""[\"error\",\"Passkeys not allowed.\",\"\"]"""))
    }
}
