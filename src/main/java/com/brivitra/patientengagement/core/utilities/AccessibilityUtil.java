/*
 * Reads the system accessibility manager to answer whether accessibility or touch exploration is
 * on, and sends spoken announcements through it. Each method treats a missing manager as off.
 */
package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.view.accessibility.AccessibilityManager;

/**
 * Accessibility state of the device.
 */
public final class AccessibilityUtil {

    private AccessibilityUtil() {
    }

    /** Whether any accessibility service (such as a screen reader) is on. */
    public static boolean isAccessibilityEnabled(Context context) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return manager != null && manager.isEnabled();
    }

    /** Whether a screen reader that explores by touch (such as TalkBack) is on. */
    public static boolean isTalkBackEnabled(Context context) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Touch exploration on top of an enabled service is what marks a touch screen reader, as
        // opposed to any accessibility service.
        return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled();
    }

    /** Has the screen reader speak the message; nothing happens when no accessibility service is on. */
    public static void announceForAccessibility(Context context, String message) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // The early return matters because sendAccessibilityEvent throws IllegalStateException
        // when accessibility is off.
        if (manager == null || !manager.isEnabled()) {
            return;
        }
        android.view.accessibility.AccessibilityEvent event = android.view.accessibility.AccessibilityEvent.obtain();
        // An announcement event carries the message in its text list, and the class and package
        // names identify where it came from.
        event.setEventType(android.view.accessibility.AccessibilityEvent.TYPE_ANNOUNCEMENT);
        event.setClassName(AccessibilityUtil.class.getName());
        event.setPackageName(context.getPackageName());
        event.getText().add(message);
        manager.sendAccessibilityEvent(event);
    }
}
