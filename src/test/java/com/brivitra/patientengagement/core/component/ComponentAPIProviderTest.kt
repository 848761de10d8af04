package com.brivitra.patientengagement.core.component

import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class ComponentAPIProviderTest {

    private object Onboarding : IOnboardingComponentAPI

    @Test
    fun registeredApiIsFoundUnderItsKeyOnly() {
        ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Onboarding, Onboarding)

        assertSame(Onboarding, ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Onboarding, IOnboardingComponentAPI::class.java))
        assertSame(Onboarding, ComponentAPIProvider.getComponentAPI(ComponentAPIKey.Onboarding, IOnboardingComponentAPI::class.java))
        assertNull(ComponentAPIProvider.getComponentAPI(ComponentAPIKey.MyChartNow, IOnboardingComponentAPI::class.java))
        assertNull(ComponentAPIProvider.getComponentAPI(ComponentAPIKey.Onboarding, IMyChartRefComponentAPI::class.java))
    }
}
