/*
 * Checks the component registry. The app bridge is one object returned by three different lookups,
 * and the home page API is its own class. Asking for a key with an interface its component does
 * not have yields null.
 */
package com.brivitra.patientengagement.core.component

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI
import com.brivitra.patientengagement.core.component.util.getHomePageComponentAPI
import com.brivitra.patientengagement.core.component.util.getMyChartRefComponentAPI
import epic.mychart.android.library.homepage.HomePageComponentAPI
import epic.mychart.android.library.utilities.MyChartRefComponentAPI
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComponentAPIProviderTest {

    @Test
    fun theApplicationsComponentsAreFoundUnderTheirKeysOnly() {
        val bridge = getMyChartRefComponentAPI()
        assertTrue(bridge is MyChartRefComponentAPI)
        assertSame(bridge, getApplicationComponentAPI())
        assertSame(bridge, IAuthenticationComponentHostingApplication.getInstance())
        assertTrue(getHomePageComponentAPI() is HomePageComponentAPI)
        // Asked for under HomePage with the bridge's interface type, the provider answers null.
        assertNull(ComponentAPIProvider.getComponentAPI(ComponentAPIKey.HomePage, IMyChartRefComponentAPI::class.java))
    }
}
