/*
 * Captures a failed web service call as plain values at construction: the organization id and URL
 * from the phonebook entry, the exception's type, message and cause text, the package name with
 * its version, and the device. report writes getLogMessage to the error log. getLogMessage formats
 * the stored time in UTC on each call.
 */
package com.brivitra.patientengagement.core.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A failed web service call worth reporting for an organization: which organization, what failed,
 * when, and on which app and device. It keeps only text and values, so it stays Serializable and
 * can travel as an Intent extra.
 */
public class ReportableIssue implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String TAG = "ReportableIssue";

    private final String orgId;
    private final String orgUrl;
    private final WebServiceExceptionType exceptionType;
    private final String errorMessage;
    private final String cause;
    private final String appVersion;
    private final String device;
    /**
     * Wall-clock milliseconds taken when the issue is built, not when it is reported.
     */
    private final long occurredAt;

    public ReportableIssue(@NonNull IPEPhonebookEntry phonebookEntry, @NonNull WebServiceFailedException exception,
            @NonNull Context context) {
        orgId = phonebookEntry.getOrgId();
        orgUrl = phonebookEntry.getUrl();
        exceptionType = exception.getExceptionType();
        errorMessage = exception.getMessage();
        Throwable throwable = exception.getCause();
        // Only the cause's text is kept, so no Throwable has to be serialized with the issue; no
        // cause leaves null.
        cause = throwable == null ? null : throwable.toString();
        // For example, package p with version 2 gives "p 2", and an unreadable version gives "p
        // (version unknown)".
        appVersion = context.getPackageName() + " " + versionName(context);
        device = Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
        occurredAt = System.currentTimeMillis();
    }

    /**
     * Writes the issue to the error log, tagged with the organization it happened for.
     */
    public void report() {
        Log.e(TAG, getLogMessage());
    }

    @NonNull
    public String getLogMessage() {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe; it is set to
        // UTC so the trailing Z in the pattern is accurate.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder message = new StringBuilder()
                .append("Organization ").append(orgId).append(" (").append(orgUrl).append(")")
                .append(": web service failed with ").append(exceptionType)
                .append(" at ").append(format.format(new Date(occurredAt)));
        // The message and cause parts are added only when present, so a missing one leaves no
        // "null" text in the log line.
        if (errorMessage != null) {
            message.append(": ").append(errorMessage);
        }
        if (cause != null) {
            message.append(" (cause: ").append(cause).append(")");
        }
        return message.append(". App ").append(appVersion).append(" on ").append(device).toString();
    }

    private static String versionName(Context context) {
        try {
            // Flag 0 asks for the basic package info only.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null) {
                return info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Reported as unknown below.
        }
        // Reached both when the package is not found and when it has no version name.
        return "(version unknown)";
    }
}
