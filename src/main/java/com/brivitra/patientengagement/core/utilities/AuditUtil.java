/*
 * Defines audit event kinds and a small record of one event with its time. createEntry stamps an
 * entry with the current wall-clock time, and logEvent writes it to logcat at info level under the
 * tag Audit.
 */
package com.brivitra.patientengagement.core.utilities;

import android.util.Log;

/**
 * The kinds of audit events the app reports to the server.
 */
public final class AuditUtil {

    private AuditUtil() {
    }

    public enum LogType {
        DeclineTermsAndConditions
    }

    public enum CommandActionType {
        Put
    }

    /** Events of the app itself (not of a server command) that are audited. */
    public enum E1MEntryType {
        ACTIVITY_OPENED_IN_BROWSER
    }

    /** One audit record: what happened and when (epoch milliseconds). */
    public static final class Entry {
        private final E1MEntryType type;
        private final long timestamp;

        /**
         * This constructor is package-private, so outside code creates entries through
         * createEntry.
         */
        Entry(E1MEntryType type, long timestamp) {
            this.type = type;
            this.timestamp = timestamp;
        }

        public E1MEntryType getType() {
            return type;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    /** A record of the event, stamped now. */
    public static Entry createEntry(E1MEntryType type) {
        return new Entry(type, System.currentTimeMillis());
    }

    /** Writes the record to the device's audit log. */
    public static void logEvent(Entry entry) {
        // For example, an ACTIVITY_OPENED_IN_BROWSER entry stamped 1000 logs as
        // "ACTIVITY_OPENED_IN_BROWSER at 1000".
        Log.i("Audit", entry.getType() + " at " + entry.getTimestamp());
    }
}
