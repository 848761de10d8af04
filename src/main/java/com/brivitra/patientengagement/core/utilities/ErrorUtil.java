/*
 * Logs unexpected calls and states without throwing, naming the caller by reading a stack trace
 * built for that purpose.
 */
package com.brivitra.patientengagement.core.utilities;

import android.util.Log;

/**
 * Reports code paths that should never run. Each report is logged as an error with the stack of
 * the caller, so the log names the method that was reached; the caller then goes on with its own
 * fallback.
 */
public final class ErrorUtil {

    private static final String TAG = "ErrorUtil";

    private ErrorUtil() {
    }

    /**
     * Reports a call to a member that the receiving type does not support.
     */
    public static void reportUnexpectedCall() {
        report("Unexpected call");
    }

    /**
     * Reports that the app reached a state its code does not handle.
     */
    public static void reportUnexpectedState() {
        report("Unexpected state");
    }

    private static void report(String kind) {
        // The exception is created only for its stack and attached to the log entry; it is never
        // thrown.
        IllegalStateException trace = new IllegalStateException(kind);
        // Element 0 is report(), 1 the public reporter, 2 the code that reported.
        StackTraceElement[] stack = trace.getStackTrace();
        // If foo() calls reportUnexpectedState, stack[2] is the frame of foo(); a shorter stack
        // falls back to "unknown caller".
        String where = stack.length > 2 ? stack[2].toString() : "unknown caller";
        Log.e(TAG, kind + " in " + where, trace);
    }
}
