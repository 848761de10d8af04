/*
 * A single constant; the host reports it through getApplicationType.
 */
package com.brivitra.patientengagement.core.component;

/**
 * The kind of app that hosts the components.
 */
public enum ApplicationType {
    MyChart
}
