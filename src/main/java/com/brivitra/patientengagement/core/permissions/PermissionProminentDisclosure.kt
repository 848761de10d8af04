/*
 * Lists the permissions each disclosed feature needs, chosen once from the device's Android
 * version when the enum is initialized.
 */
package com.brivitra.patientengagement.core.permissions

import android.Manifest
import android.os.Build

/**
 * Features whose permissions are explained to the user before they are requested, with the
 * permissions each needs on this Android version.
 */
enum class PermissionProminentDisclosure(val permissions: Array<String>) {
    /** Scanning for and connecting to Bluetooth LE devices; below Android 12 scanning needs location. */
    BLUETOOTH_DEVICE_CONNECTION(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12, the Bluetooth scan and connect permissions replace location for
            // this feature.
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    )
}
