/*
 * Keeps one GATT connection per device address and drives it through the checks that linking
 * needs, reporting each outcome to a single listener. The path is: connect, then service discovery
 * once connected, a check for the health sensor service and the security levels characteristic, a
 * read of that characteristic, then on initiateBonding a bond, and last a read of the serial
 * number, kept in deviceInfos. The listener must be set before connect for events to arrive, and
 * initiateBonding only acts on an address connect has stored.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.supportclasses

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.BluetoothCharacteristicType
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.BluetoothServiceType
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.getCharacteristicType
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.interfaces.BluetoothDeviceListener

/**
 * Holds the GATT connections of the devices being linked: connects, checks that the device is a
 * health sensor, reads its security levels, bonds, and reads its serial number as the identifier
 * under which it is linked. Events go to the one registered [BluetoothDeviceListener].
 */
@SuppressLint("MissingPermission")
internal object BluetoothDeviceManager {

    /** What the device told about itself; [identifier] is its serial number. */
    class DeviceInfo(val identifier: String)

    /**
     * One listener at a time: setting another replaces it, and with null every event is dropped.
     */
    private var listener: BluetoothDeviceListener? = null
    /**
     * Keyed by device address; the bond receiver and readDeviceInformation only act on devices
     * found here.
     */
    private val gatts = mutableMapOf<String, BluetoothGatt>()
    /**
     * Filled by a successful serial number read and emptied per device by disconnect.
     */
    private val deviceInfos = mutableMapOf<String, DeviceInfo>()
    /**
     * Keeps the bond receiver from being registered twice.
     */
    private var bondReceiverRegistered = false

    fun setListener(listener: BluetoothDeviceListener?) {
        this.listener = listener
    }

    /** Opens a GATT connection to [device]; the outcome arrives at the listener. */
    fun connect(device: BluetoothDevice) {
        // Fails loudly instead of connecting without a context.
        val context = MyChartManager.applicationContext
            ?: throw IllegalStateException("BluetoothDeviceManager used before MyChartManager.applicationContext was set")
        // autoConnect false asks for a direct connection now; every event of this GATT goes to
        // gattCallback.
        gatts[device.address] = device.connectGatt(context, false, gattCallback)
    }

    fun disconnect(device: BluetoothDevice) {
        deviceInfos.remove(device.address)
        // Taken out of the map before closing, so the STATE_DISCONNECTED handler finds nothing to
        // remove; for a device not tracked this is a no-op.
        gatts.remove(device.address)?.let {
            it.disconnect()
            it.close()
        }
    }

    /** Bonds with [device]; once bonded, its serial number is read. */
    fun initiateBonding(device: BluetoothDevice) {
        // Registered before the bond starts so the BONDED broadcast cannot be missed.
        registerBondReceiver()
        // An already bonded device sends no bond broadcast, so its serial number is read at once.
        if (device.bondState == BluetoothDevice.BOND_BONDED) {
            readDeviceInformation(device)
        } else if (!device.createBond()) {
            // A refused createBond is reported as a GATT error, but only when a connection is
            // tracked for the address.
            gatts[device.address]?.let { listener?.onGattError(it) }
        }
    }

    fun getDeviceInfo(device: BluetoothDevice): DeviceInfo? = deviceInfos[device.address]

    private fun registerBondReceiver() {
        if (bondReceiverRegistered) return
        // Without a context the flag stays false, so the next initiateBonding tries again.
        val context = MyChartManager.applicationContext ?: return
        ContextCompat.registerReceiver(
            context,
            bondReceiver,
            IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED),
            ContextCompat.RECEIVER_EXPORTED
        )
        bondReceiverRegistered = true
    }

    private val bondReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            @Suppress("DEPRECATION")
            val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
            // Bond changes of devices with no tracked connection are ignored.
            val gatt = gatts[device.address] ?: return
            // BOND_BONDING and a missing state (ERROR) fall through unhandled; BOND_NONE is taken
            // as a failed bond.
            when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)) {
                BluetoothDevice.BOND_BONDED -> readDeviceInformation(device)
                BluetoothDevice.BOND_NONE -> listener?.onGattError(gatt)
            }
        }
    }

    private fun readDeviceInformation(device: BluetoothDevice) {
        val gatt = gatts[device.address] ?: return
        val serialNumber = gatt.getService(BluetoothServiceType.DEVICE_INFORMATION.uuid)
            ?.getCharacteristic(BluetoothCharacteristicType.SERIAL_NUMBER.uuid)
        // A missing service or characteristic, or a read that did not start, marks the device
        // unfit; otherwise the value arrives in onCharacteristicRead.
        if (serialNumber == null || !gatt.readCharacteristic(serialNumber)) {
            listener?.onInvalidPeripheral(device)
        }
    }

    /**
     * Looks in every discovered service, unlike the serial number, which must sit in the device
     * information service.
     */
    private fun findCharacteristic(gatt: BluetoothGatt, type: BluetoothCharacteristicType): BluetoothGattCharacteristic? =
        gatt.services.firstNotNullOfOrNull { it.getCharacteristic(type.uuid) }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Any failure status is reported as an error before the new state is looked at.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                listener?.onGattError(gatt)
                return
            }
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // The listener hears of the connection before discovery starts, so it can drop
                    // a device it no longer wants.
                    listener?.onGattConnected(gatt)
                    gatt.discoverServices()
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // Removes the entry only if it is this very GATT, so a newer connection stored
                    // for the same address by a later connect is kept.
                    if (gatts[gatt.device.address] === gatt) gatts.remove(gatt.device.address)
                    gatt.close()
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                listener?.onGattError(gatt)
                return
            }
            val securityLevels = findCharacteristic(gatt, BluetoothCharacteristicType.SECURITY_LEVELS)
            // Checked in order and short-circuited: the read is attempted only when both the
            // service and the characteristic exist.
            if (gatt.getService(BluetoothServiceType.GENERIC_HEALTH_SENSOR.uuid) == null || securityLevels == null ||
                !gatt.readCharacteristic(securityLevels)
            ) {
                listener?.onInvalidPeripheral(gatt.device)
            }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                listener?.onGattError(gatt)
                return
            }
            // Each successful read is routed by characteristic type; unknown ones are passed on as
            // plain reads.
            when (characteristic.getCharacteristicType()) {
                // The security levels were unknown until read: reported as a change of them.
                BluetoothCharacteristicType.SECURITY_LEVELS -> listener?.onCharacteristicChanged(gatt.device, characteristic, value)
                BluetoothCharacteristicType.SERIAL_NUMBER -> {
                    // Decoded as UTF-8 and trimmed, e.g. the text " AB12 " becomes "AB12"; stored
                    // before the listener is told, so getDeviceInfo already answers inside its
                    // onCharacteristicRead.
                    deviceInfos[gatt.device.address] = DeviceInfo(String(value, Charsets.UTF_8).trim())
                    listener?.onCharacteristicRead(gatt.device, characteristic, value)
                }
                null -> listener?.onCharacteristicRead(gatt.device, characteristic, value)
            }
        }

        @Deprecated("Called instead of the four-argument form below API 33")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Older Android delivers the value only on the characteristic; a null value goes on as
            // an empty array through the same checks.
            @Suppress("DEPRECATION")
            onCharacteristicRead(gatt, characteristic, characteristic.value ?: ByteArray(0), status)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            // Notifications and indications are forwarded unchanged.
            listener?.onCharacteristicChanged(gatt.device, characteristic, value)
        }
    }
}
