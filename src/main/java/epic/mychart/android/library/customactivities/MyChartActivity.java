package epic.mychart.android.library.customactivities;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.general.CoreActivity;

import java.util.Map;
import java.util.function.Consumer;

/**
 * The base of the library's screens shown to a signed-in user. It asks for runtime permissions on
 * behalf of its screens and can sign the user out.
 */
public class MyChartActivity extends CoreActivity {

    private Consumer<Map<String, Boolean>> pendingPermissionResult;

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
        Consumer<Map<String, Boolean>> consumer = pendingPermissionResult;
        pendingPermissionResult = null;
        if (consumer != null) {
            consumer.accept(result);
        }
    }

    /** Signs the user out of the app and closes this screen. */
    public void performLogout() {
        IApplicationComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (api != null) {
            api.logout();
        }
        finish();
    }
}
