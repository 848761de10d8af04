/*
 * Checks that a deep link executed before sign-in is stored as one pending link that both
 * DeepLinkManager and the registered DeepLinkComponentAPI return. The API is registered under
 * ComponentAPIKey.DeepLinkManager when each test instance is built. The pending link is cleared
 * after each test so it cannot leak into another.
 */
package epic.mychart.android.library.deeplink

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import epic.mychart.android.library.api.enums.WPAPIDeepLinkExecuteResult
import epic.mychart.android.library.general.DeepLinkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeepLinkComponentAPITest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Registration happens when the test instance is built, so DeepLinkManager finds this api
     * during the test.
     */
    private val api = DeepLinkComponentAPI().also { ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.DeepLinkManager, it) }

    @After
    fun clearPending() = DeepLinkManager.pendDeepLink(context, null)

    @Test
    fun aLinkOpenedBeforeSignInIsThePendingLinkOfBoth() {
        // A plain https address is no known feature, so it returns UnknownFeature, while the
        // epichttp link succeeds and is pended.
        assertEquals(WPAPIDeepLinkExecuteResult.UnknownFeature, DeepLinkManager.execute(context, "https://example.org"))
        assertEquals(WPAPIDeepLinkExecuteResult.ExecuteSuccess, DeepLinkManager.execute(context, "epichttp://medicalhistory"))
        val pending = api.pendingDeepLink as DeepLinkComponentAPI.MyChartDeepLink
        assertEquals("medicalhistory", pending.destination)
        // assertSame requires the very same object from both, not an equal copy.
        assertSame(pending, DeepLinkManager.getPendingDeepLink())
    }
}
