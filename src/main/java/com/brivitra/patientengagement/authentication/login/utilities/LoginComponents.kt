package com.brivitra.patientengagement.authentication.login.utilities

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI

/** The hosting app's login hooks, or null when no host is registered. */
val authHostingApi: IAuthenticationComponentHostingApplication?
    get() = IAuthenticationComponentHostingApplication.getInstance()

/** The deep-link manager, which holds the link to open after login. */
internal val deepLinkManager: IDeepLinkComponentAPI?
    get() = ComponentAPIProvider.getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI::class.java)
