package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Interface for the component that declares the native message screens.
 */
public interface INativeMessagesComponentAPI extends IComponentAPI {

    /** The screen to write a new message, starting with what the provider gives. */
    Intent getComposeMessageIntent(PatientContext patientContext, Context context, IMessagingComponentAPI.IMessageProvider provider);
}
