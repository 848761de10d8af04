/*
 * Handles the buttons of the already-linked dialog. A positive click disconnects the view model's
 * current device, if any, and reports a failed connection. A negative click continues as if the
 * device were newly ready. Dismissal does nothing.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.fragments

import android.content.DialogInterface
import epic.mychart.android.library.dialogs.DialogHelper
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.supportclasses.BluetoothDeviceManager

internal class ConnectionDialogListener(private val fragment: BluetoothConnectionFragment) : DialogHelper.DialogButtonListener {
    override fun onPositiveClick(di: DialogInterface, which: Int) {
        val connectedDevice = fragment.viewModel.connectedDevice
        if (connectedDevice != null) {
            BluetoothDeviceManager.disconnect(connectedDevice)
        }
        fragment.viewModel.onConnectionFailed()
    }

    override fun onNegativeClick(di: DialogInterface, which: Int) {
        fragment.viewModel.onDeviceReady()
    }

    override fun onDismiss(di: DialogInterface) {
        // NO-OP
    }

}
