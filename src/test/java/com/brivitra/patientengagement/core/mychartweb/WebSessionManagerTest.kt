package com.brivitra.patientengagement.core.mychartweb

import android.os.Looper
import android.webkit.CookieManager
import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.session.IPEUser
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.core.session.UserContext
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebSessionManagerTest {

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** An interface instance answering [answers] by method name; other booleans are false, other values null. */
    private inline fun <reified T> fake(vararg answers: Pair<String, Any?>): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            val answer = answers.toMap()[method.name]
            when {
                answer is Function1<*, *> -> (answer as (Any?) -> Any?)(args?.firstOrNull())
                answer != null -> answer
                method.returnType == java.lang.Boolean.TYPE -> false
                else -> null
            }
        } as T

    private fun userOf(orgId: String, directUrl: Boolean): UserContext {
        val org = fake<IPEOrganization>("getIdentifier" to orgId,
            "isFeatureAvailable" to { f: Any? -> directUrl && f == SupportedFeature.MO_DIRECT_URL })
        return ContextProvider.getInstance().getUserContext(org, fake<IPEUser>("getIdentifier" to "user-1"))!!
    }

    private fun runMainLooper() = repeat(3) { shadowOf(Looper.getMainLooper()).idle() }

    @Before
    fun freshState() = WebSessionManager.resetSessionState()

    @Test
    fun syncEventsAreDroppedForOrganizationsWithoutDirectUrls() {
        WebSessionManager.sendSyncEvent(app, userOf("no-direct", false), null, null)
        runMainLooper()
        assertFalse(WebSessionManager.hasActiveSession)

        val user = userOf("direct", true)
        WebSessionManager.sendSyncEvent(app, user, null, null)
        runMainLooper()
        assertTrue(WebSessionManager.hasActiveSession)
        assertTrue(WebSessionManager.getCurrentUserContext()!!.isSameUser(user))
    }

    @Test
    fun logoutEndsTheSessionClearsCookiesAndTellsListeners() {
        WebSessionManager.sendSyncEvent(app, userOf("direct", true), null, null)
        runMainLooper()
        CookieManager.getInstance().setCookie("https://mychart.example.org", "session=abc")

        val outcomes = mutableListOf<Boolean>()
        WebSessionManager.endWebSession(app, true)
        WebSessionManager.addQueueCompleteListener(true) { outcomes += it }
        runMainLooper()

        assertFalse(WebSessionManager.hasActiveSession)
        assertNull(CookieManager.getInstance().getCookie("https://mychart.example.org"))
        // No background WebView may run without the application API, so the logout load fails.
        assertEquals(listOf(false), outcomes)
    }
}
