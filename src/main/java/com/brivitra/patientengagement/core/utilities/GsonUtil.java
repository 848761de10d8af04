/*
 * Hands out one Gson instance built with default settings. Both getters return that same object,
 * so changing how it is built changes it for every caller.
 */
package com.brivitra.patientengagement.core.utilities;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

/**
 * The app's Gson. A Gson is thread-safe and caches what it learns about each class by reflection,
 * so one instance is shared instead of building a new one per conversion.
 */
public final class GsonUtil {

    /**
     * Created once, when the class loads.
     */
    private static final Gson GSON = new Gson();

    private GsonUtil() {
    }

    @NonNull
    public static Gson getGson() {
        return GSON;
    }

    /**
     * The Gson for reading and writing objects of the given type. The models use Gson's default
     * field mapping, with no type-specific adapters, so every type is handled by the shared
     * instance.
     */
    @NonNull
    public static Gson getGson(@NonNull Class<?> type) {
        return GSON;
    }
}
