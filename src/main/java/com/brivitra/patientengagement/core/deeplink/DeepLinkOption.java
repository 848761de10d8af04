package com.brivitra.patientengagement.core.deeplink;

/**
 * How a deep link is opened.
 */
public enum DeepLinkOption {
    /** Open the link in the context of the person it targets, switching to them first. */
    SwitchPersonContext
}
