/*
 * Each value is written as an int tag followed by its data; read switches on that tag, so every
 * read must match a write in the same position of the same parcel. Handles live in a static map of
 * weak references, so they resolve only in the writing process and only while something else still
 * holds the object.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Writes values that may not be parcelable (session contexts) into a parcel. Parcelable and
 * serializable values are written as they are; any other value is written as a handle to the
 * live object in this process, so it comes back as long as the process and the object live, and
 * as null otherwise.
 */
final class LiveParcelValues {

    private static final int NONE = 0;
    private static final int VALUE = 1;
    private static final int HANDLE = 2;

    private static final Map<String, WeakReference<Object>> LIVE = new ConcurrentHashMap<>();

    private LiveParcelValues() {
    }

    static void write(Parcel dest, Object value) {
        if (value == null) {
            dest.writeInt(NONE);
        } else if (value instanceof Parcelable || value instanceof Serializable) {
            dest.writeInt(VALUE);
            dest.writeValue(value);
        } else {
            // The class name plus the identity hash, for example "a.B@12345"; the same object
            // always gets the same handle.
            String handle = value.getClass().getName() + "@" + System.identityHashCode(value);
            LIVE.put(handle, new WeakReference<>(value));
            dest.writeInt(HANDLE);
            dest.writeString(handle);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T read(Parcel in, Class<T> type) {
        switch (in.readInt()) {
            case VALUE:
                Object value = in.readValue(type.getClassLoader());
                // A value of another type comes back as null rather than failing a cast.
                return type.isInstance(value) ? (T) value : null;
            case HANDLE:
                WeakReference<Object> reference = LIVE.get(in.readString());
                Object live = reference == null ? null : reference.get();
                return type.isInstance(live) ? (T) live : null;
            // NONE and any unknown tag give null.
            default:
                return null;
        }
    }
}
