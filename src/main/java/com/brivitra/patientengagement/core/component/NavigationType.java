package com.brivitra.patientengagement.core.component;

/**
 * How a host shows a screen it is asked to navigate to.
 */
public enum NavigationType {
    /** The screen starts a workflow of its own on top of the current one. */
    NEW_WORKFLOW
}
