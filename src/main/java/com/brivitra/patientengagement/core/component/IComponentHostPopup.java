/*
 * Lets a screen inside a popup host close the popup or expand it.
 */
package com.brivitra.patientengagement.core.component;

/**
 * A component host shown as a popup (a bottom sheet or dialog) that the screen inside may
 * dismiss or expand.
 */
public interface IComponentHostPopup {

    void dismissPopup();

    void expandPopup();
}
