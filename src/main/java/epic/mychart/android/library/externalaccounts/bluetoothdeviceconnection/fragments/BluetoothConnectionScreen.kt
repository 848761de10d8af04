/*
 * Draws the linking screen from the view model's steps and the loading flag passed in. The pager
 * holds one page per onboarding step, but only code holding pagerState can move it; the permission
 * and connect buttons hand their presses back to the caller, while the close button goes straight
 * to the view model, which stops the scan and drops the device before cancelling.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.fragments

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI.OnboardingStep
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.button.icon.CoreCloseIconButton
import epic.mychart.android.library.R
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.viewmodels.BluetoothConnectionViewModel

/**
 * The linking screen: one page per onboarding step (permissions, scanning, connected), a close
 * button that cancels, and a loading indicator while a device is searched for and read.
 */
@Composable
internal fun BluetoothConnectionScreen(
    viewModel: BluetoothConnectionViewModel,
    pagerState: PagerState,
    isLoading: Boolean,
    onAllowPermissions: () -> Unit,
    onConnect: () -> Unit
) {
    Box(Modifier.fillMaxSize()) {
        // Swiping is turned off, so pages change only when code scrolls pagerState.
        HorizontalPager(state = pagerState, userScrollEnabled = false, modifier = Modifier.fillMaxSize()) { page ->
            Column(
                Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // page indexes onboardingSteps directly, so the pager's page count must not exceed
                // that list's size; any step other than the two below shows the connected message
                // with the found device's name.
                when (viewModel.onboardingSteps[page]) {
                    // Permissions page: the button only reports the press, and what is asked for
                    // is up to the caller.
                    OnboardingStep.BLE_PERMISSIONS -> {
                        MyChartText(stringResource(R.string.wp_bluetooth_device_connection_permissions_message))
                        Button(onClick = onAllowPermissions, modifier = Modifier.fillMaxWidth()) {
                            Text(stringResource(R.string.wp_bluetooth_device_connection_allow_button))
                        }
                    }
                    OnboardingStep.BLE_SCANNING -> {
                        MyChartText(stringResource(R.string.wp_bluetooth_device_connection_scanning_message))
                        // Disabled while loading so a second connect cannot start during a search
                        // or read.
                        Button(onClick = onConnect, enabled = !isLoading, modifier = Modifier.fillMaxWidth()) {
                            Text(stringResource(R.string.wp_bluetooth_device_connection_connect_button_text))
                        }
                    }
                    else -> MyChartText(stringResource(R.string.wp_bluetooth_device_connection_connected_message, viewModel.deviceName))
                }
            }
        }
        // Cancelling goes through the view model rather than the caller, so the scan is stopped
        // and any held device disconnected before onCancel runs.
        CoreCloseIconButton(onClick = { viewModel.onCancelRequested() }, modifier = Modifier.align(Alignment.TopEnd))
        // Drawn after the pager inside the Box, so the spinner sits on top of the page, centred.
        if (isLoading) {
            CircularProgressIndicator(Modifier.align(Alignment.Center))
        }
    }
}
