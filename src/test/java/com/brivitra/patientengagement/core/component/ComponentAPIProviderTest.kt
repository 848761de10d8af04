package com.brivitra.patientengagement.core.component

import android.content.Context
import com.brivitra.patientengagement.core.session.UserContext
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class ComponentAPIProviderTest {

    private val homePage = object : IHomePageComponentAPI {
        override fun shouldShowHomePage(context: Context?, userContext: UserContext?) = true
        override fun refreshHomePage(context: Context?) = Unit
        override fun showHomePageOverlay(context: Context?) = Unit
    }

    @Test
    fun registeredApiIsFoundUnderItsKeyOnly() {
        ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.HomePage, homePage)

        assertSame(homePage, ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI::class.java))
        assertSame(homePage, ComponentAPIProvider.getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI::class.java))
        assertNull(ComponentAPIProvider.getComponentAPI(ComponentAPIKey.MyChartNow, IHomePageComponentAPI::class.java))
        assertNull(ComponentAPIProvider.getComponentAPI(ComponentAPIKey.HomePage, IMyChartRefComponentAPI::class.java))
    }
}
