package com.brivitra.patientengagement.core.mychartweb;

/**
 * Hears when the web session's event queue has drained.
 */
public interface IWebSessionEventListener {

    /** Called on the main thread; success is the outcome of the last event run. */
    void onEventQueueComplete(boolean success);
}
