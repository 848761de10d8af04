@file:JvmName("ComponentAPIGlobalsKt")

package com.brivitra.patientengagement.core.component.util

import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI

/** The host bridge registered under [ComponentAPIKey.MyChartRef], or null. */
fun getMyChartRefComponentAPI(): IMyChartRefComponentAPI? =
    ComponentAPIProvider.getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)
