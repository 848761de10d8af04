/*
 * Static front for the app's LocalBroadcastManager, whose getInstance returns one shared instance
 * whatever context is passed. Delivery is not sticky: a receiver hears only broadcasts sent after
 * it registers, so registration must come first. Each registration should be paired with an
 * unregisterReceiver once the owner is done, or the shared instance keeps the receiver.
 */
package com.brivitra.patientengagement.core.utilities.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The app's in-process broadcasts between its components. Everything goes through one
 * {@link LocalBroadcastManager}, so the intents never leave the app and every send, under either
 * name, reaches the receivers registered here. Receivers run on the main thread, after the send
 * returns.
 */
public final class BroadcastManager {

    private BroadcastManager() {
    }

    public static void registerReceiver(@NonNull Context context, @NonNull BroadcastReceiver receiver, @NonNull String action) {
        registerReceiver(context, receiver, new IntentFilter(action));
    }

    public static void registerReceiver(@NonNull Context context, @NonNull BroadcastReceiver receiver, @NonNull IntentFilter filter) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * Removes every registration of the receiver. A null receiver, or one that is not registered,
     * is ignored.
     */
    public static void unregisterReceiver(@NonNull Context context, @Nullable BroadcastReceiver receiver) {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }

    public static void sendLocalBroadcast(@NonNull Context context, @NonNull Intent intent) {
        // sendBroadcast only queues the intent for receivers whose filter matches; its result is
        // ignored, so a send with no receivers passes silently.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendLocalBroadcast(@NonNull Context context, @NonNull String action) {
        // A bare action becomes an intent without extras or data.
        sendLocalBroadcast(context, new Intent(action));
    }

    /** The same as {@link #sendLocalBroadcast(Context, Intent)}. */
    public static void sendBroadcast(@NonNull Context context, @NonNull Intent intent) {
        sendLocalBroadcast(context, intent);
    }

    /** The same as {@link #sendLocalBroadcast(Context, String)}. */
    public static void sendBroadcast(@NonNull Context context, @NonNull String action) {
        sendLocalBroadcast(context, new Intent(action));
    }
}
