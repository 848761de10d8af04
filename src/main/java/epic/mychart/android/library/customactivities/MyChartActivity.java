/*
 * The base activity of signed-in screens. It registers one launcher for multi-permission requests
 * when the activity is constructed and hands each answer to the consumer of the latest request. It
 * signs out through the application component when one is registered, and it shows toasts and
 * alerts with only an OK button; both public alert forms end in one private builder.
 */
package epic.mychart.android.library.customactivities;

import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.general.CoreActivity;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.ToastUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ErrorResponse;

import java.util.Map;
import java.util.function.Consumer;

/**
 * The base of the library's screens shown to a signed-in user. It asks for runtime permissions on
 * behalf of its screens and can sign the user out.
 */
public class MyChartActivity extends CoreActivity {

    /**
     * Consumer of the request in flight; it is cleared when the answer arrives, so it runs at most
     * once.
     */
    private Consumer<Map<String, Boolean>> pendingPermissionResult;

    /**
     * The launcher is registered as a field initializer, before the activity is created, as the
     * Activity Result API requires; registering after the activity has started throws.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionsResult);

    /**
     * Asks the user for the permissions; the result (permission to granted) goes to the consumer.
     * A request still waiting for its answer is replaced.
     */
    public void requestPermissions(String[] permissions, Consumer<Map<String, Boolean>> onResult) {
        pendingPermissionResult = onResult;
        permissionLauncher.launch(permissions);
    }

    private void onPermissionsResult(Map<String, Boolean> result) {
        // Read and clear before calling, so a consumer that starts a new request keeps that
        // request's consumer in place.
        Consumer<Map<String, Boolean>> consumer = pendingPermissionResult;
        pendingPermissionResult = null;
        if (consumer != null) {
            consumer.accept(result);
        }
    }

    /** Signs the user out of the app and closes this screen. */
    public void performLogout() {
        IApplicationComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // Without a registered application component, no logout runs, but the screen still closes.
        if (api != null) {
            api.logout();
        }
        finish();
    }

    /** Shows the message briefly, without a dialog. */
    public void showMessage(int messageRes) {
        ToastUtil.makeText(this, messageRes, Toast.LENGTH_LONG).show();
    }

    /** An alert with a title, the message and an OK button; a cancelable one also closes on back or outside taps. */
    public void showAlert(int messageRes, int titleRes, boolean cancelable) {
        // The public form takes the message before the title; the private form takes the title
        // first.
        showAlert(getString(titleRes), getString(messageRes), cancelable);
    }

    /** The server's error message in an alert with an OK button. */
    public void showError(ErrorResponse error, boolean cancelable) {
        // A null title gives an alert that shows only the error's message.
        showAlert(null, error.getMessage(), cancelable);
    }

    private void showAlert(String title, String message, boolean cancelable) {
        AlertUtil.AlertDialogFragment dialog = AlertUtil.makeAlertDialog(this, ContextProvider.getTheme(), title, message, cancelable);
        dialog.setPositiveButton(getString(R.string.wp_generic_ok), null);
        dialog.show(getSupportFragmentManager(), null);
    }
}
