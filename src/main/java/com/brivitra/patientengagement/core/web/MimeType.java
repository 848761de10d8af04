/*
 * Enum pairing each recognised type, PDF alone, with the MIME string that getRawValue returns.
 */
package com.brivitra.patientengagement.core.web;

/**
 * MIME types the app recognises in web content.
 */
public enum MimeType {
    PDF("application/pdf");

    private final String rawValue;

    MimeType(String rawValue) {
        this.rawValue = rawValue;
    }

    public String getRawValue() {
        return rawValue;
    }
}
