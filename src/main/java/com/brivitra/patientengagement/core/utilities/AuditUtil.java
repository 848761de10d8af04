package com.brivitra.patientengagement.core.utilities;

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
}
