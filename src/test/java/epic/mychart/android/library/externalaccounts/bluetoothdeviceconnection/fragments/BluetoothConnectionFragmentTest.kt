package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.fragments

import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.core.permissions.PermissionProminentDisclosure
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.BluetoothServiceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BluetoothConnectionFragmentTest {

    @Test
    fun scansForHealthSensorsAndConnectsGattToTheDeviceFound() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        MyChartManager.applicationContext = app
        shadowOf(app).grantPermissions(*PermissionProminentDisclosure.BLUETOOTH_DEVICE_CONNECTION.permissions)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)

        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val activity = controller.get()
        val fragment = BluetoothConnectionFragment()
        // Added without a container, so its Compose screen stays out of the window in this test.
        activity.supportFragmentManager.beginTransaction().add(fragment, "bluetooth").commitNow()
        ShadowLooper.idleMainLooper()
        // Permissions granted: no permissions page, the flow starts at scanning.
        assertEquals(2, fragment.viewModel.onboardingSteps.size)

        fragment.viewModel.onConnectRequested()
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        val scan = scanner.activeScans.single()
        assertEquals(BluetoothServiceType.GENERIC_HEALTH_SENSOR.getParcelUuid(), scan.scanFilters().single().serviceUuid)

        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        // The Bluetooth stack reports an advertisement that matched the filter.
        scan.scanCallback()!!.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -40, 0L))
        // The first result ends the scan and a GATT connection to that device is opened.
        assertTrue(scanner.activeScans.isEmpty())
        assertEquals(device, fragment.viewModel.connectedDevice)
        assertEquals(1, shadowOf(device).bluetoothGatts.size)
        controller.pause().stop().destroy()
    }
}
