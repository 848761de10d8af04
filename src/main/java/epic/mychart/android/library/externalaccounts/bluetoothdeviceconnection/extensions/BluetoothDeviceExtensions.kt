package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import epic.mychart.android.library.R

/** The device's advertised name, else its address, else a generic "Bluetooth device". */
@SuppressLint("MissingPermission")
internal fun BluetoothDevice.getDeviceDisplayName(context: Context): String =
    name?.takeIf { it.isNotBlank() } ?: address?.takeIf { it.isNotBlank() }
        ?: context.getString(R.string.wp_bluetooth_device_connection_generic_device_name)
