/*
 * Names the GATT services by constant and turns each 16-bit number into the full UUID and its
 * parcelable form.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions

import android.os.ParcelUuid
import java.util.UUID

/**
 * GATT services the connection flow looks for, by their Bluetooth SIG 16-bit numbers.
 */
internal enum class BluetoothServiceType(shortId: Int) {
    GENERIC_HEALTH_SENSOR(0x1840),
    DEVICE_INFORMATION(0x180A);

    /**
     * Built once per constant through bluetoothBaseUuid, e.g. 0x180A gives
     * 0000180a-0000-1000-8000-00805f9b34fb.
     */
    val uuid: UUID = bluetoothBaseUuid(shortId)

    fun getParcelUuid(): ParcelUuid = ParcelUuid(uuid)
}

/** The full UUID of a 16-bit Bluetooth SIG number: 0000xxxx-0000-1000-8000-00805f9b34fb. */
internal fun bluetoothBaseUuid(shortId: Int): UUID =
    UUID.fromString("0000%04x-0000-1000-8000-00805f9b34fb".format(shortId))
