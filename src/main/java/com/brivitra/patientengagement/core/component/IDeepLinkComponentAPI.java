package com.brivitra.patientengagement.core.component;

import com.brivitra.patientengagement.core.deeplink.IDeepLink;

/**
 * Component API of the deep-link manager.
 */
public interface IDeepLinkComponentAPI extends IComponentAPI {

    /** The deep link waiting to open once the user is signed in, or null. */
    IDeepLink getPendingDeepLink();
}
