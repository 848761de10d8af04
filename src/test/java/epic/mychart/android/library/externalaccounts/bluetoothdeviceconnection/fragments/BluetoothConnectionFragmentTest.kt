/*
 * Drives the Bluetooth connection screen end to end, with Robolectric's Bluetooth shadows playing
 * the sensor's side by hand. The test grants the screen's permissions, enables the shadow adapter,
 * opens the screen from the signed-in main screen and presses Connect. It then hands the app one
 * scan result, stages the GATT services the app will discover, reports the connection, answers the
 * confirmation dialog and broadcasts the finished bond. At each handover it checks that the app
 * moved on. The services must be staged on the shadow GATT before the connection change is
 * simulated, and frames stay paused until the last idle.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.fragments

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.core.permissions.PermissionProminentDisclosure
import com.brivitra.patientengagement.stubs.StandInServer
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.BluetoothCharacteristicType
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.BluetoothServiceType
import epic.mychart.android.library.externalaccounts.shared.supportclasses.ExternalAccountSupport
import epic.mychart.android.library.springboard.MainScreenTestSupport.open
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource
import epic.mychart.android.library.springboard.StartTestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The Bluetooth screen from the main screen; the health sensor is Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner::class)
class BluetoothConnectionFragmentTest {
    private val server = StandInServer.start(0)

    /**
     * Logging out after each test keeps the signed-in user from carrying over into the next test.
     */
    @After fun stop() {
        StartTestSupport.logOut(server)
    }

    /**
     * Builds a primary service holding one readable characteristic whose value is preset to
     * [value], so reading that characteristic from the shadow GATT can return these bytes.
     */
    private fun service(type: BluetoothServiceType, characteristic: BluetoothCharacteristicType, value: ByteArray) =
        BluetoothGattService(type.uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(BluetoothGattCharacteristic(characteristic.uuid, BluetoothGattCharacteristic.PROPERTY_READ, 0).also { it.value = value })
        }

    @Test
    fun findsConnectsBondsAndLinksAHealthSensor() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Grants every permission the prominent disclosure lists, so no permission request
        // interrupts the flow.
        shadowOf(app).grantPermissions(*PermissionProminentDisclosure.BLUETOOTH_DEVICE_CONNECTION.permissions)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        // Marks the shadow adapter enabled so that pressing Connect can start a scan.
        shadowOf(adapter).setEnabled(true)
        val screen = open(server, ComponentActivity::class.java, "Bluetooth").get()
        ShadowChoreographer.setPaused(true) // frames run only as the clock moves: the scan's spinner never stops on its own
        StartTestSupport.click(screen.window.decorView, "Connect")
        // single() requires exactly one active scan after Connect; no scan, or two, fails here.
        val scan = shadowOf(adapter.bluetoothLeScanner).activeScans.single()
        // The scan is filtered to the health sensor's service UUID, so only devices advertising
        // that service would be reported.
        assertEquals(BluetoothServiceType.GENERIC_HEALTH_SENSOR.getParcelUuid(), scan.scanFilters().single().serviceUuid)
        // The sensor advertises; the first result ends the scan and a GATT connection is opened.
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        // Delivers one match by hand. The scan record is null, so the app has only the device
        // itself to go on.
        scan.scanCallback()!!.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -40, 0L))
        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())
        // single() requires that exactly one GATT connection was opened on the device; its shadow
        // is what the rest of the test drives.
        val gatt = shadowOf(shadowOf(device).bluetoothGatts.single())
        // The security-levels characteristic answers with two bytes, and the serial-number
        // characteristic below answers with the bytes of its text.
        gatt.addDiscoverableService(service(BluetoothServiceType.GENERIC_HEALTH_SENSOR, BluetoothCharacteristicType.SECURITY_LEVELS, byteArrayOf(1, 2)))
        gatt.addDiscoverableService(service(BluetoothServiceType.DEVICE_INFORMATION, BluetoothCharacteristicType.SERIAL_NUMBER, "SN-4471".toByteArray()))
        // Makes the device's createBond() report success once the app asks to bond.
        shadowOf(device).setCreatedBond(true)
        // Reports a successful connection; the app's discovery and reads of the staged
        // characteristics run as the main looper idles.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        // Drains the main looper so the connection callbacks run and the confirmation dialog is
        // showing before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()

        // Security levels read: the user confirms, the device bonds, its serial number links it.
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Runs the work queued by the confirmation before the bond is reported.
        shadowOf(Looper.getMainLooper()).idle()
        // The shadow's bond state is set before the broadcast, so a getBondState() call made on
        // receipt agrees with the broadcast's extra.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED))
        // Frames resume only now; idling for a simulated second lets the final state render and
        // lets delayed posts run.
        ShadowChoreographer.setPaused(false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The connected message names the device by the address it was created with.
        assertTrue("00:11:22:33:44:55 is connected." in StartTestSupport.text(screen.window.decorView))
        // The link is recorded under the serial number read from the device information service,
        // not under the address.
        assertTrue(ExternalAccountSupport.getAccountInfo(FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY)!!.hasLinkedDevice("SN-4471"))
    }
}
