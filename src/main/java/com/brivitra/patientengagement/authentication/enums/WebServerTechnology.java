/*
 * Maps the server's numeric technology code to an enum value; getValue gives the number back and
 * getEnum does the reverse with a linear scan.
 */
package com.brivitra.patientengagement.authentication.enums;

/**
 * The server technology an organization runs, as the server reports it by number.
 */
public enum WebServerTechnology {
    Unknown(0),
    DotNetOnly(1);

    private final int value;

    WebServerTechnology(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The technology with this number; Unknown for any other. */
    public static WebServerTechnology getEnum(int value) {
        // getEnum(1) gives DotNetOnly and getEnum(0) gives Unknown; any unlisted number, such as
        // 7, also falls back to Unknown.
        for (WebServerTechnology technology : values()) {
            if (technology.value == value) {
                return technology;
            }
        }
        return Unknown;
    }
}
