@file:JvmName("ComponentAPIGlobalsKt")

package com.brivitra.patientengagement.core.component.util

import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI

/** The host bridge registered under [ComponentAPIKey.MyChartRef], or null. */
fun getMyChartRefComponentAPI(): IMyChartRefComponentAPI? =
    ComponentAPIProvider.getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)

/** The host application's API registered under [ComponentAPIKey.Application], or null. */
fun getApplicationComponentAPI(): IApplicationComponentAPI? =
    ComponentAPIProvider.getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)

/** The authentication component's API registered under [ComponentAPIKey.Authentication], or null. */
fun getAuthenticationComponentAPI(): IAuthenticationComponentAPI? =
    ComponentAPIProvider.getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI::class.java)

/** The onboarding component's API registered under [ComponentAPIKey.Onboarding], or null. */
fun getOnboardingComponentAPI(): IOnboardingComponentAPI? =
    ComponentAPIProvider.getComponentAPI(ComponentAPIKey.Onboarding, IOnboardingComponentAPI::class.java)

/** The home page component's API registered under [ComponentAPIKey.HomePage], or null. */
fun getHomePageComponentAPI(): IHomePageComponentAPI? =
    ComponentAPIProvider.getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI::class.java)

/**
 * The API of the app that hosts the components: the host bridge registered under
 * [ComponentAPIKey.MyChartRef], or null.
 */
fun getComponentHostAPI(): IMyChartRefComponentAPI? =
    ComponentAPIProvider.getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)
