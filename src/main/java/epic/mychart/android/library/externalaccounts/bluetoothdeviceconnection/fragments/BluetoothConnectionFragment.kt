/*
 * Runs a step-by-step Bluetooth LE device linking screen: a Compose pager shows one page per
 * onboarding step, while BluetoothConnectionViewModel holds the step state and calls back into
 * this fragment to scan, stop scanning, disconnect, show errors or close. Connecting first checks
 * that the adapter is on. If it is off, the user is sent to system settings, and the check runs
 * again on return before the request goes to the view model. Device events arrive through the
 * BluetoothDeviceManager listener, which is registered in onCreate and cleared in onDestroy, and
 * UI work from those events is posted to the main looper. Dialogs let the user confirm bonding,
 * keep or override an existing link, or close after a failure.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.fragments

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.ComposeView
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.permissions.PermissionProminentDisclosure
import com.brivitra.patientengagement.core.permissions.PermissionUtil as CorePermissionUtil
import epic.mychart.android.library.R
import epic.mychart.android.library.components.ComponentFragment
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.dialogs.DialogHelper
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.BluetoothCharacteristicType
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.BluetoothServiceType
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.getCharacteristicType
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.getDeviceDisplayName
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.interfaces.BluetoothDeviceListener
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.supportclasses.BluetoothDeviceManager
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.viewmodels.BluetoothConnectionViewModel
import epic.mychart.android.library.externalaccounts.shared.supportclasses.ExternalAccountSupport
import epic.mychart.android.library.general.FeatureFlags
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource
import epic.mychart.android.library.utilities.PermissionUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Fragment to handle Bluetooth device connection.
 */
@SuppressLint("MissingPermission")
internal class BluetoothConnectionFragment: ComponentFragment(), BluetoothDeviceListener,
    PermissionUtil.Requester {

    /**
     * Null when no onboarding component is registered; in that case advancePager skips hiding the
     * onboarding loading indicator.
     */
    private val onboardingApi: IOnboardingComponentAPI? = ComponentAPIProvider.getComponentAPI(ComponentAPIKey.Onboarding, IOnboardingComponentAPI::class.java)
    // Permissions
    private var permissionListener: PermissionUtil.RequestListener? = null
    /**
     * A null launcher means requestBluetoothWeightScalePermissions launches nothing, and the
     * stored listener is never answered from here.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>>? = PermissionUtil.registerPermissionLauncher(this)
    /**
     * Registered as a field initializer, so registration happens before the fragment is created,
     * as AndroidX requires. The result itself only triggers a fresh check of the adapter.
     */
    private val bluetoothEnableLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { handleEnableResult(it) }
    // UI
    internal lateinit var viewModel: BluetoothConnectionViewModel
    /**
     * Backs the loading overlay: set true when Connect is tapped, and cleared by hideLoading when
     * the view model reports fetching done.
     */
    private lateinit var isLoadingData: MutableState<Boolean>
    /**
     * These fields and isLoadingData are assigned inside setContent, so advancePager and
     * hideLoading throw UninitializedPropertyAccessException if they run before the first
     * composition.
     */
    private lateinit var pagerState: PagerState
    private lateinit var coroutineScope: CoroutineScope
    // BLE
    private val bluetoothAdapter: BluetoothAdapter by lazy { initBluetoothAdapter() }
    /**
     * Fetched from the adapter on first use by startBleScan or stopBleScan. The adapter is itself
     * resolved lazily from the host activity, so first use needs an attached fragment.
     */
    private val bluetoothLeScanner: BluetoothLeScanner by lazy { initBluetoothLeScanner() }
    /**
     * Limits scan results to advertisers of the generic health sensor service UUID, so other
     * nearby devices never reach the view model.
     */
    private val scanFilter: ScanFilter = ScanFilter.Builder()
        .setServiceUuid(BluetoothServiceType.GENERIC_HEALTH_SENSOR.getParcelUuid())
        .build()
    /**
     * Low-latency mode favors fast discovery over battery use.
     */
    private val scanSettings: ScanSettings = ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .build()
    /**
     * Shared by startBleScan and stopBleScan, because stopScan must receive the same callback
     * instance that started the scan.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Every matching advertisement is forwarded, and no de-duplication of repeat results
            // happens here.
            viewModel.onScanResultReceived(result)
        }
        override fun onScanFailed(errorCode: Int) {
            // Failures are only logged and are not passed to the view model.
            Log.e("MyChart", "onScanFailed: code $errorCode")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with setListener(null) in onDestroy.
        BluetoothDeviceManager.setListener(this)
        // Initialize the onboarding steps depending on if we already have permission to access Bluetooth LE devices
        val onboardingSteps = mutableListOf(
            IOnboardingComponentAPI.OnboardingStep.BLE_SCANNING,
            IOnboardingComponentAPI.OnboardingStep.BLE_DEVICE_CONNECTED
        )
        // Example: without the permissions, the steps become BLE_PERMISSIONS, BLE_SCANNING and
        // BLE_DEVICE_CONNECTED (three pages). With them, only the last two remain, so the pager
        // starts on scanning.
        if (!CorePermissionUtil.hasPermissions(requireContext(), PermissionProminentDisclosure.BLUETOOTH_DEVICE_CONNECTION.permissions)) {
            onboardingSteps.add(0, IOnboardingComponentAPI.OnboardingStep.BLE_PERMISSIONS)
        }
        // The view model gets no fragment reference; each lambda routes one of its decisions back
        // to a UI or Bluetooth action in this fragment.
        viewModel = BluetoothConnectionViewModel(
            onboardingSteps = onboardingSteps,
            onFetchingDataCompleted = { hideLoading() },
            onCancel = { closeOnCancel() },
            startBleScan = { startBleScan() },
            stopBleScan = { stopBleScan() },
            disconnect = { handleDeviceDisconnect(it) },
            showResultError = { showFailureForResult(it) },
            showExistingConnectionPrompt = { promptExistingConnection() }
        )
    }
    /**
     * The screen: one pager page per onboarding step, with the loading indicator over it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent {
                // remember keeps the same objects across recompositions, so reassigning the fields
                // on each pass stores the same instances for use outside Compose.
                isLoadingData = remember { mutableStateOf(false) }
                // The page count follows the step list fixed in onCreate, for example 3 when the
                // permission step was added.
                pagerState = rememberPagerState { viewModel.onboardingSteps.size }
                coroutineScope = rememberCoroutineScope()
                // A denied permission leaves the pager on the permission page. Connect shows the
                // loading overlay before the Bluetooth check runs.
                BluetoothConnectionScreen(
                    viewModel = viewModel,
                    pagerState = pagerState,
                    isLoading = isLoadingData.value,
                    onAllowPermissions = {
                        requestBluetoothWeightScalePermissions(PermissionProminentDisclosure.BLUETOOTH_DEVICE_CONNECTION.permissions) { granted ->
                            if (granted) advancePager()
                        }
                    },
                    onConnect = {
                        isLoadingData.value = true
                        ensureBluetoothEnabled()
                    }
                )
            }
        }

    /**
     * Lets PermissionUtil register its own result launcher through this fragment, which ties the
     * result to the fragment's lifecycle.
     */
    override fun registerLauncher(
        contract: ActivityResultContract<Intent, ActivityResult?>,
        callback: ActivityResultCallback<ActivityResult?>
    ): ActivityResultLauncher<Intent?> {
        return registerForActivityResult(contract, callback)
    }

    /**
     * Removes the device listener and tears down the view model.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Cleared so the manager no longer calls into a destroyed fragment.
        BluetoothDeviceManager.setListener(null)
        try {
            viewModel.onDestroyed()
        } catch (_: Exception) {
            // View model may not have been initialized
        }
    }

    override fun getPermissionListener(): PermissionUtil.RequestListener? {
        return permissionListener
    }

    /**
     * The listener is stored before launching, so the permission result handling can fetch it
     * through getPermissionListener.
     */
    override fun requestBluetoothWeightScalePermissions(
        permissions: Array<String>,
        requestPermissionListener: PermissionUtil.RequestListener?
    ) {
        permissionListener = requestPermissionListener
        permissionLauncher?.launch(permissions)
    }

    override fun getHostActivity(): ComponentActivity {
        return requireActivity()
    }

    override fun getHostContext(): Context {
        return requireContext()
    }

    /**
     * The result code is not used. Re-running the check reads the adapter's actual state, so the
     * dialog reappears if Bluetooth is still off, and the connect request proceeds if it was
     * turned on.
     */
    private fun handleEnableResult(result: ActivityResult) {
        ensureBluetoothEnabled()
    }
    /**
     * A null device means nothing can be disconnected, so only an error toast is posted to the
     * main thread and the pager stays where it is.
     */
    private fun handleDeviceDisconnect(device: BluetoothDevice?) {
        if (device == null) {
            Handler(Looper.getMainLooper()).post { showLinkingErrorToast() }
            // Show a toast indicating that we've encountered an error:
            return
        }
        // On the last page advancePager does nothing, but the disconnect still runs.
        advancePager()
        BluetoothDeviceManager.disconnect(device)
    }
    private fun finishFragment() {
        finishActivity()
    }
    private fun showToast(message: String) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Ensures Bluetooth is enabled; if not, prompts the user to enable it.
     */
    private fun ensureBluetoothEnabled() {
        // The positive callback closes the activity. The negative one opens settings through
        // bluetoothEnableLauncher, whose result runs this check again.
        if (!bluetoothAdapter.isEnabled) {
            DialogHelper.showButtonDialog(
                requireContext(),
                R.string.wp_generic_failure_title,
                R.string.wp_bluetooth_device_connection_bluetooth_disabled_message,
                R.string.wp_generic_cancel,
                R.string.wp_generic_go_to_settings,
                false,
                object : DialogHelper.DialogButtonListener {
                    override fun onPositiveClick(di: DialogInterface, which: Int) {
                        finishFragment()
                    }

                    override fun onNegativeClick(di: DialogInterface, which: Int) {
                        val settingsIntent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                        // Falls back to the general settings screen when no activity handles
                        // ACTION_BLUETOOTH_SETTINGS, so the launch does not fail for lack of a
                        // handler.
                        val systemBluetoothEnableIntent = if (settingsIntent.resolveActivity(requireActivity().packageManager) != null) {
                            settingsIntent
                        } else {
                            Intent(Settings.ACTION_SETTINGS)
                        }

                        bluetoothEnableLauncher.launch(systemBluetoothEnableIntent)
                    }

                    override fun onDismiss(di: DialogInterface) {
                        // Do nothing
                    }
                }
            )
        } else {
            // Only reached when the adapter reports that it is enabled.
            viewModel.onConnectRequested()
        }
    }

    /**
     * Shows a dialog when trying to link a device that is already linked.
     *
     * @param title The dialog title
     * @param message The dialog message
     * @param positiveButtonLabel The positive button label
     * @param negativeButtonLabel The negative button label
     */
    private fun showExistingLinkDialog(title: String, message: String, positiveButtonLabel: String, negativeButtonLabel: String) {
        // Button handling lives in ConnectionDialogListener, which reaches the view model through
        // this fragment.
        DialogHelper.showTwoButtonDialog(
            requireContext(),
            title,
            message,
            positiveButtonLabel,
            negativeButtonLabel,
            ConnectionDialogListener(this)
        )
    }

    /**
     * Shows a failure dialog for the given error message resource.
     *
     * @param messageResource the error message resource ID
     */
    private fun showFailureDialog(@StringRes messageResource: Int) {
        // The button callback does nothing; the activity is closed from onDismiss.
        DialogHelper.showResultDialog(
            requireContext(),
            R.string.wp_generic_failure_title,
            messageResource,
            0,
            object : DialogHelper.DialogResultListener {
                override fun onPositiveClick(di: DialogInterface, which: Int) {
                    // Left intentionally blank
                }

                override fun onDismiss(di: DialogInterface) {
                    finishFragment()
                }
            }
        )
    }

    /**
     * Shows a failure dialog for a given result.
     */
    private fun showFailureForResult(@StringRes messageResource: Int) {
        showFailureDialog(messageResource)
    }

    /**
     * Closes the BLE Device Connection activity
     */
    private fun finishActivity() {
        // Does nothing when the fragment is no longer attached to an activity.
        activity?.finish()
    }
    override fun onInvalidPeripheral(device: BluetoothDevice) {
        // The message is built before posting. The view model is told at once on the calling
        // thread, while the toast waits for the main looper.
        val message = getString(R.string.wp_bluetooth_device_connection_invalid_peripheral,
            device.name, MyChartManager.getApplicationName(requireContext()))
        Handler(Looper.getMainLooper()).post { showToast(message) }
        viewModel.onDeviceInvalid(device)
    }
    override fun onCharacteristicRead(
        device: BluetoothDevice,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        // Reads from any device other than the view model's current one are ignored.
        if (device != viewModel.connectedDevice) return
        // Without stored device info there is no identifier to compare, so nothing happens.
        val deviceInfo = BluetoothDeviceManager.getDeviceInfo(device) ?: return

        // Check whether this device is already linked
        val externalAccountInfo = ExternalAccountSupport.getAccountInfo(FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY)
        // For a device already linked under the same identifier, ConnectionDialogListener lets the
        // user stop or continue. Otherwise the device is reported ready at once.
        if (externalAccountInfo?.hasLinkedDevice(deviceInfo.identifier) == true) {
            val title = getString(R.string.wp_generic_failure_title)
            val message = getString(R.string.wp_bluetooth_device_connection_already_linked_message,
                device.name, WebServer.current?.myChartBrandName)
            val positiveLabel = getString(R.string.wp_health_links_leave_as_is_button)
            val negativeLabel = getString(R.string.wp_bluetooth_device_connection_already_linked_override_button)

            Handler(Looper.getMainLooper()).post { showExistingLinkDialog(title, message, positiveLabel, negativeLabel) }
        } else {
            viewModel.onDeviceReady()
        }
    }

    private fun initBluetoothLeScanner(): BluetoothLeScanner {
        return bluetoothAdapter.bluetoothLeScanner
    }

    private fun initBluetoothAdapter(): BluetoothAdapter {
        // Throws if the fragment has no activity, because null cannot be cast to BluetoothManager.
        // The lazy delegate caches the result.
        return (activity?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }
    private fun advancePager() {
        // Example: with three steps and currentPage 1, nextPage is 2 and the pager animates. On
        // page 2, nextPage equals pageCount 3, so nothing happens, not even advanceStep.
        val nextPage = pagerState.currentPage + 1
        if (nextPage != pagerState.pageCount) {
            // animateScrollToPage suspends, so it runs in the composition's scope while the view
            // model advances immediately.
            coroutineScope.launch {
                pagerState.animateScrollToPage(nextPage)
            }
            onboardingApi?.hideOnboardingLoadingIndicator(requireContext())
            viewModel.advanceStep()
        }
    }
    override fun onCharacteristicChanged(
        device: BluetoothDevice,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        // Only a security-levels notification leads to the bonding confirmation; every other
        // characteristic change is ignored.
        when (characteristic.getCharacteristicType()) {
            BluetoothCharacteristicType.SECURITY_LEVELS -> {
                Handler(Looper.getMainLooper()).post { onSecurityLevelsRead() }
            }

            else -> {
                // Do nothing
            }
        }
    }

    /**
     * Shows an error toast given a message.
     *
     * @param message The message
     */
    private fun showErrorToast(message: String) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }
    private fun onSecurityLevelsRead() {
        showConnectConfirmation()
    }
    private fun promptExistingConnection() {
        showExistingConnectionPrompt()
    }
    private fun hideLoading() {
        isLoadingData.value = false
    }
    private fun showConnectConfirmation() {
        // When the view model holds no device, no dialog is shown.
        val device = viewModel.connectedDevice ?: return
        val alertTitle: String = getString(
            R.string.wp_bluetooth_device_connection_confirmation_alert_title,
            viewModel.deviceName
        )
        val alertMessage: String = device.getDeviceDisplayName(requireContext())
        val connectButtonText: String = getString(R.string.wp_bluetooth_device_connection_connect_button_text)
        val cancelButtonText: String = getString(R.string.wp_generic_cancel)


        DialogHelper.showConfirmDialog(
            requireContext(),
            alertTitle,
            alertMessage,
            cancelButtonText,
            connectButtonText,
            false,
            object : DialogHelper.DialogButtonListener {
                // Disconnects the current device, if any, and reports a failed connection to the
                // view model.
                override fun onPositiveClick(di: DialogInterface, which: Int) {
                    val connectedDevice = viewModel.connectedDevice
                    if (connectedDevice != null) {
                        BluetoothDeviceManager.disconnect(connectedDevice)
                    }
                    viewModel.onConnectionFailed()
                }

                // Starts bonding with the device the view model currently holds.
                override fun onNegativeClick(di: DialogInterface, which: Int) {
                    val connectedDevice = viewModel.connectedDevice
                    if (connectedDevice != null) {
                        BluetoothDeviceManager.initiateBonding(connectedDevice)
                    }
                }

                override fun onDismiss(di: DialogInterface) {
                    // No-op just to meet the implementation rules
                }
            }
        )
    }
    private fun closeOnCancel() {
        finishActivity()
    }
    private fun showExistingConnectionPrompt() {
        // Prompts user if they would like to override the existing linked Bluetooth device connection
        val organizationName: String = WebServer.current?.organizationName ?: ""
        val patientFirstName: String = FeatureFlags.getCurrent()?.person?.nickname ?: ""
        val appName = MyChartManager.getApplicationName(requireContext())
        // The Bluetooth name is passed twice, to fill two separate placeholders in the format
        // string.
        val existingConnectionMessage = getString(
            R.string.wp_health_links_existing_connection_message,
            appName,
            getString(R.string.wp_bluetooth_name),
            getString(R.string.wp_bluetooth_name),
            patientFirstName,
            organizationName
        )

        // Shows the dialog
        DialogHelper.showConfirmDialog(
            requireContext(),
            getString(R.string.wp_health_links_existing_connection_title),
            existingConnectionMessage,
            getString(R.string.wp_health_links_leave_as_is_button),
            getString(R.string.wp_health_links_override_existing_connection_button),
            false,
            object : DialogHelper.DialogButtonListener {
                // Keeping the existing link closes the activity.
                override fun onPositiveClick(di: DialogInterface, which: Int) {
                    finishFragment()
                }

                override fun onNegativeClick(di: DialogInterface, which: Int) {
                    // Continue the process by overriding the existing connection
                    viewModel.onOverrideExistingConnection()
                }

                override fun onDismiss(di: DialogInterface) {
                    // No-op just to meet the implementation rules
                }
            }
        )
    }
    /**
     * Results go to scanCallback. The view model decides when to start and stop scanning through
     * the lambdas given in onCreate.
     */
    private fun startBleScan() {
        bluetoothLeScanner.startScan(
            listOf(scanFilter),
            scanSettings,
            scanCallback
        )
    }

    /**
     * Must pass the same callback object that was used to start the scan.
     */
    private fun stopBleScan() {
        bluetoothLeScanner.stopScan(scanCallback)
    }
    private fun showLinkingErrorToast() {
        // Show a toast to let the user know that we have encountered an error
        Toast.makeText(
            requireContext(),
            R.string.wp_bluetooth_device_connection_linking_error_toast,
            Toast.LENGTH_SHORT
        ).show()
    }

    override fun onGattError(gatt: BluetoothGatt) {
        // The message is built with the device name before posting, and the failure is reported to
        // the view model right away.
        val message = getString(R.string.wp_bluetooth_device_connection_unknown_error, gatt.device.name)
        Handler(Looper.getMainLooper()).post { showErrorToast(message) }
        viewModel.onConnectionFailed()
    }
    override fun onGattConnected(gatt: BluetoothGatt) {
        // Passes the GATT handle straight to the view model.
        viewModel.onGattConnected(gatt)
    }
}
