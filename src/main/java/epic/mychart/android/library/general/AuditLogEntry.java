/*
 * Holds one immutable audit record and renders it as a single line of text.
 */
package epic.mychart.android.library.general;

import com.brivitra.patientengagement.core.utilities.AuditUtil;

/**
 * One audit record of a user action: what was done, by which command action, with what details,
 * and whether it succeeded.
 */
public final class AuditLogEntry {

    private final AuditUtil.LogType logType;
    private final AuditUtil.CommandActionType actionType;
    private final String details;
    private final boolean successful;
    /**
     * Set when the entry is built, in milliseconds since the epoch, not when it is logged.
     */
    private final long timestamp = System.currentTimeMillis();

    public AuditLogEntry(AuditUtil.LogType logType, AuditUtil.CommandActionType actionType, String details, boolean successful) {
        this.logType = logType;
        this.actionType = actionType;
        this.details = details;
        this.successful = successful;
    }

    @Override
    public String toString() {
        // Gives "<logType> <actionType> failed at <timestamp>", with ": <details>" added only when
        // details is neither null nor empty.
        return logType + " " + actionType + (successful ? " succeeded" : " failed") + " at " + timestamp
                + (details == null || details.isEmpty() ? "" : ": " + details);
    }
}
