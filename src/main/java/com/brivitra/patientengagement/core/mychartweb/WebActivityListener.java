package com.brivitra.patientengagement.core.mychartweb;

/**
 * A screen hosting a MyChart web page, which managers and pages can ask to close.
 */
public interface WebActivityListener {

    /** Ends the page: refreshes what it may have changed, then closes the screen. */
    void closeOrFinish();
}
