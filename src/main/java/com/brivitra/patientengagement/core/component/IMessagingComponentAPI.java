/*
 * Holds only the provider type that the native message API uses to prefill a new message.
 */
package com.brivitra.patientengagement.core.component;

/**
 * Interface for the component that declares public Messaging APIs.
 */
public interface IMessagingComponentAPI extends IComponentAPI {

    /** What a new message starts with. */
    interface IMessageProvider {
        String getSubject();

        String getBody();
    }
}
