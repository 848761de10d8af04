/*
 * Maps the two GATT characteristics the device manager reads to full UUIDs and back, so a read
 * result can be matched to its kind.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions

import android.bluetooth.BluetoothGattCharacteristic
import java.util.UUID

/**
 * GATT characteristics the connection flow reads, by their Bluetooth SIG 16-bit numbers.
 */
internal enum class BluetoothCharacteristicType(shortId: Int) {
    /** LE GATT Security Levels: the security the device requires, read before bonding. */
    SECURITY_LEVELS(0x2BF5),
    /** Serial Number String of the Device Information service: identifies the device when linked. */
    SERIAL_NUMBER(0x2A25);

    /**
     * Computed once per constant, e.g. SERIAL_NUMBER gets 00002a25-0000-1000-8000-00805f9b34fb.
     */
    val uuid: UUID = bluetoothBaseUuid(shortId)

    companion object {
        // Linear search over the constants by UUID equality; any other characteristic gives null.
        fun fromUuid(uuid: UUID): BluetoothCharacteristicType? = entries.firstOrNull { it.uuid == uuid }
    }
}

/** The known type of this characteristic, or null for any other. */
internal fun BluetoothGattCharacteristic.getCharacteristicType(): BluetoothCharacteristicType? =
    BluetoothCharacteristicType.fromUuid(uuid)
