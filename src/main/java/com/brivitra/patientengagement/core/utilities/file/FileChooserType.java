/*
 * Five file sources, each tied to a fixed integer that fromValue maps back by a linear scan.
 */
package com.brivitra.patientengagement.core.utilities.file;

/**
 * Where a file for a page's file input comes from. The value doubles as the request code of the
 * activity that supplies the file and of the permission request it may need.
 */
public enum FileChooserType {
    ImageTaker(1001),
    ImageChooser(1002),
    VideoTaker(1003),
    VideoChooser(1004),
    /**
     * Keep the values distinct from each other and from other request codes of the hosting
     * activity, since FileUtil.onRequestPermissionsResult takes any matching code as its own.
     */
    FileChooser(1005);

    private final int value;

    FileChooserType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The type with this value, or null. */
    public static FileChooserType fromValue(int value) {
        for (FileChooserType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }

    /** Whether the type takes a new picture or video with the camera. */
    public boolean usesCamera() {
        return this == ImageTaker || this == VideoTaker;
    }
}
