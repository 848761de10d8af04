package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.interfaces

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic

/**
 * Receives the GATT events of the device that BluetoothDeviceManager is connected to.
 */
internal interface BluetoothDeviceListener {
    /** The device lacks the services or characteristics a health sensor must offer. */
    fun onInvalidPeripheral(device: BluetoothDevice)

    /** A characteristic read on request (the device information read after bonding). */
    fun onCharacteristicRead(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, value: ByteArray)

    /** A characteristic whose value became known or changed on the device. */
    fun onCharacteristicChanged(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, value: ByteArray)

    /** The connection or a GATT operation failed. */
    fun onGattError(gatt: BluetoothGatt)

    /** The GATT connection is up; services are being discovered. */
    fun onGattConnected(gatt: BluetoothGatt)
}
