package epic.mychart.android.library.utilities

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Runtime permission requests made by screens.
 */
object PermissionUtil {

    /** Told the outcome of a permission request. */
    fun interface RequestListener {
        /** [allGranted] is true when every requested permission was granted. */
        fun onRequestPermissionsResult(allGranted: Boolean)
    }

    /** A screen that requests permissions and hosts the launchers for them. */
    interface Requester {
        fun registerLauncher(
            contract: ActivityResultContract<Intent, ActivityResult?>,
            callback: ActivityResultCallback<ActivityResult?>
        ): ActivityResultLauncher<Intent?>

        /** The listener of the request in flight. */
        fun getPermissionListener(): RequestListener?

        fun requestBluetoothWeightScalePermissions(permissions: Array<String>, requestPermissionListener: RequestListener?)

        fun getHostActivity(): ComponentActivity

        fun getHostContext(): Context
    }

    /**
     * Registers the multiple-permissions launcher of [requester], whose result goes to the
     * requester's current listener. Null when the requester cannot register activity results.
     * Must run before the requester is created.
     */
    @JvmStatic
    fun registerPermissionLauncher(requester: Requester): ActivityResultLauncher<Array<String>>? =
        (requester as? ActivityResultCaller)?.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { results ->
            requester.getPermissionListener()?.onRequestPermissionsResult(results.isNotEmpty() && results.values.all { it })
        }
}
