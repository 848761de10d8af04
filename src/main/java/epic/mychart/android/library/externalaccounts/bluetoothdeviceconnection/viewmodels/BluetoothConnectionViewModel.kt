/*
 * Holds the linking state for the screen and turns its events, and the device manager's, into
 * calls on the injected callbacks. A scan result picks the device and starts the connection; an
 * unfit device is skipped by address from then on and the scan restarts; a ready device is linked
 * under its serial number. Scanning and a held device exclude each other, since startScanning
 * refuses while a device is held.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.viewmodels

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.le.ScanResult
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import epic.mychart.android.library.R
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.supportclasses.BluetoothDeviceManager
import epic.mychart.android.library.externalaccounts.shared.supportclasses.ExternalAccountSupport
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource

/**
 * The state of linking a Bluetooth LE health sensor: which onboarding step is shown, the scan, and
 * the device found and connected. The screen's actions come in through the callbacks.
 */
internal class BluetoothConnectionViewModel(
    val onboardingSteps: List<IOnboardingComponentAPI.OnboardingStep>,
    private val onFetchingDataCompleted: () -> Unit,
    private val onCancel: () -> Unit,
    private val startBleScan: () -> Unit,
    private val stopBleScan: () -> Unit,
    private val disconnect: (BluetoothDevice?) -> Unit,
    private val showResultError: (Int) -> Unit,
    private val showExistingConnectionPrompt: () -> Unit
) {
    /** Index of the shown step in [onboardingSteps]. */
    var currentStep by mutableIntStateOf(0)
        private set

    /** The device being connected or linked. */
    var connectedDevice: BluetoothDevice? = null
        private set

    /** The name the found device advertised, else its address. */
    var deviceName by mutableStateOf("")
        private set

    /**
     * Compose state, so the screen follows it; changed only by startScanning and stopScanning.
     */
    var isScanning by mutableStateOf(false)
        private set

    /**
     * Set once the user accepts replacing the linked device and never reset, so the prompt is not
     * shown again for this model.
     */
    private var existingConnectionOverridden = false
    /**
     * Addresses found unfit; their later scan results are ignored for this model's life.
     */
    private val invalidDeviceAddresses = mutableSetOf<String>()

    /** Connect pressed with Bluetooth on: asks first when a device is linked already, then scans. */
    fun onConnectRequested() {
        // A non-null account means a Bluetooth device is linked already, so the user is asked
        // first.
        if (!existingConnectionOverridden &&
            ExternalAccountSupport.getAccountInfo(FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY) != null
        ) {
            showExistingConnectionPrompt()
            return
        }
        startScanning()
    }

    fun onOverrideExistingConnection() {
        existingConnectionOverridden = true
        startScanning()
    }

    /** The first health sensor found ends the scan and is connected to. */
    fun onScanResultReceived(result: ScanResult) {
        val device = result.device
        // Only the first usable result acts; later results and unfit addresses are ignored.
        if (connectedDevice != null || device.address in invalidDeviceAddresses) return
        // The scan stops and connectedDevice is set before connecting, so neither a new scan nor a
        // second result can start another connection meanwhile.
        stopScanning()
        connectedDevice = device
        // A blank or missing advertised name falls back to the device address, e.g. "" gives the
        // address string.
        deviceName = result.scanRecord?.deviceName?.takeIf { it.isNotBlank() } ?: device.address
        BluetoothDeviceManager.connect(device)
    }

    /** A connection of a device other than the tracked one is dropped. */
    fun onGattConnected(gatt: BluetoothGatt) {
        // A connection to a device other than the held one, e.g. one already given up on, is
        // closed as soon as it comes up.
        if (gatt.device != connectedDevice) {
            BluetoothDeviceManager.disconnect(gatt.device)
        }
    }

    /** The device is no health sensor: it is skipped and the scan goes on. */
    fun onDeviceInvalid(device: BluetoothDevice) {
        invalidDeviceAddresses.add(device.address)
        BluetoothDeviceManager.disconnect(device)
        // The device is cleared before startScanning, whose guard would refuse while a device is
        // held.
        if (device == connectedDevice) {
            connectedDevice = null
            deviceName = ""
            startScanning()
        }
    }

    /** The bonded device is linked under its serial number, then released. */
    fun onDeviceReady() {
        val device = connectedDevice
        val deviceInfo = device?.let { BluetoothDeviceManager.getDeviceInfo(it) }
        // Called on both outcomes, before the branch.
        onFetchingDataCompleted()
        if (deviceInfo == null) {
            // No serial number was read: nothing is linked and the caller's disconnect gets null.
            disconnect(null)
            return
        }
        // The device is linked under its serial number before the caller disconnects it.
        ExternalAccountSupport.linkDevice(FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY, deviceInfo.identifier)
        disconnect(device)
    }

    fun onConnectionFailed() {
        stopScanning()
        connectedDevice = null
        onFetchingDataCompleted()
        // The message is passed as a string resource id for the caller to show.
        showResultError(R.string.wp_bluetooth_device_connection_failed_message)
    }

    fun advanceStep() {
        // Stops at the last step: with three steps the index goes 0, 1, 2 and stays at 2; an empty
        // list keeps it at 0.
        if (currentStep < onboardingSteps.lastIndex) currentStep++
    }

    fun onCancelRequested() {
        // Cleanup runs before onCancel, so the scan and connection are gone when the caller closes
        // the flow.
        onDestroyed()
        onCancel()
    }

    /** Stops the scan and drops the connection. */
    fun onDestroyed() {
        stopScanning()
        // A second call does nothing: the scan is already stopped and no device is held.
        connectedDevice?.let { BluetoothDeviceManager.disconnect(it) }
        connectedDevice = null
    }

    private fun startScanning() {
        // Guards against a second start and against scanning while a device is held.
        if (isScanning || connectedDevice != null) return
        isScanning = true
        startBleScan()
    }

    private fun stopScanning() {
        // stopBleScan is called only for a scan this model started.
        if (!isScanning) return
        isScanning = false
        stopBleScan()
    }
}
