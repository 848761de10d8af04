/*
 * Turns biometric login on in two steps. promptEnableBiometrics only checks support and asks the
 * user. startSetup does the work: it creates the keystore key and shows the system biometric
 * prompt with a cipher of that key. On success, the authenticated cipher encrypts a random device
 * secret, which is stored with its IV under the current user's name. Biometric login is then
 * enabled for the current organization, and the device login is registered. Every outcome is
 * reported through the callbacks the caller passes in, all run on the main thread.
 */
package epic.mychart.android.library.accountsettings

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils
import epic.mychart.android.library.R
import epic.mychart.android.library.customobjects.ErrorResponse
import epic.mychart.android.library.general.FeatureFlags
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.utilities.BiometricHelper
import epic.mychart.android.library.utilities.DeviceSettingsStore
import epic.mychart.android.library.utilities.KeystoreHelper
import java.security.GeneralSecurityException
import java.security.SecureRandom

/**
 * Turns on biometric login for the signed-in user of the current organization.
 */
object BiometricSetupHelper {

    /**
     * 32 bytes is a 256-bit secret, and it is the plaintext the biometric cipher encrypts.
     */
    private const val DEVICE_SECRET_BYTES = 32

    /**
     * Asks whether to turn on biometric login. onError when this device or build cannot use it;
     * onProceed when the user agrees, or at once when the context cannot show a dialog.
     */
    @JvmStatic
    fun promptEnableBiometrics(
        context: Context,
        onCancel: () -> Unit,
        onError: (ErrorResponse) -> Unit,
        onProceed: () -> Unit
    ) {
        // Both the build-level check and the device check must pass. If either fails, the flow
        // ends with onError and no dialog is shown.
        if (!BiometricHelper.isBiometricLoginAvailable() || !BiometricUtils.isBiometricAvailable(context)) {
            onError(ErrorResponse(context.getString(R.string.wp_biometric_unavailable_message)))
            return
        }
        // A dialog needs an Activity window, so from an application or service context the
        // question is skipped and the flow goes on as if the user had agreed.
        if (context !is Activity) {
            onProceed()
            return
        }
        // The positive button leads to onProceed. The negative button or cancelling the dialog
        // (for example with Back) leads to onCancel.
        AlertDialog.Builder(context)
            .setTitle(R.string.wp_biometric_add_title)
            .setMessage(R.string.wp_biometric_add_message)
            .setPositiveButton(R.string.wp_biometric_new_title) { _, _ -> onProceed() }
            .setNegativeButton(R.string.wp_biometric_add_messagenegbutton) { _, _ -> onCancel() }
            .setOnCancelListener { onCancel() }
            .show()
    }

    /**
     * Makes the biometric keystore key and asks for a biometric with a cipher of that key. The
     * authenticated cipher encrypts a new device secret, which is stored with the user's name, and
     * biometric login is turned on for the organization, with the device token its server issues
     * (AccountSettingsHelper.registerDeviceLogin).
     *
     * @param onSecurityError the keystore could not make or use the key
     * @param onFailure the prompt failed; the error carries the system's message, null when it has none
     * @param onFinished the prompt ended without error: cancelled, or with biometric login now on.
     *     The stored settings say which.
     */
    @JvmStatic
    fun startSetup(
        context: Context,
        onSecurityError: () -> Unit,
        onFailure: (ErrorResponse?) -> Unit,
        onFinished: () -> Unit
    ) {
        // The key must exist before the cipher can be built from it. A failure in either step ends
        // with onSecurityError before any prompt is shown.
        val cipher = try {
            KeystoreHelper.createKey(KeystoreHelper.BIOMETRIC_KEY_ALIAS, true)
            KeystoreHelper.getBiometricCipher()
        } catch (e: KeystoreHelper.KeystoreHelperException) {
            onSecurityError()
            return
        } catch (e: GeneralSecurityException) {
            onSecurityError()
            return
        }
        // The negative button and the authentication callbacks are delivered on the main executor,
        // so the caller's callbacks may touch the UI.
        val executor = context.mainExecutor
        val prompt = BiometricPrompt.Builder(context)
            .setTitle(context.getString(R.string.wp_biometric_prompt_title))
            .setNegativeButton(context.getString(R.string.wp_generic_cancel), executor) { _, _ -> onFinished() }
            .build()
        // The CryptoObject hands the cipher to the system with the authentication, and the same
        // cipher object is used in the success callback. The CancellationSignal is kept nowhere,
        // so nothing here cancels the prompt.
        prompt.authenticate(BiometricPrompt.CryptoObject(cipher), CancellationSignal(), executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // A new random secret is made on every successful setup, so repeating setup
                    // replaces what was stored before.
                    val secret = ByteArray(DEVICE_SECRET_BYTES).also { SecureRandom().nextBytes(it) }
                    val encrypted = try {
                        // If encryption fails, onSecurityError is called and nothing is stored or
                        // registered.
                        cipher.doFinal(secret)
                    } catch (e: GeneralSecurityException) {
                        onSecurityError()
                        return
                    }
                    // The IV is stored together with the ciphertext because decrypting with the
                    // same key needs it. The user name is null when no user is current.
                    DeviceSettingsStore.setDeviceSecret(FeatureFlags.getCurrentUser()?.username, encrypted, cipher.iv)
                    // Without a current server, the organization step is skipped, but the device
                    // secret stays stored and registration still runs.
                    WebServer.current?.let { BiometricHelper.enableForOrg(context, it.orgId) }
                    // onFinished waits for registration to report back, so the caller hears of the
                    // end only after the server step.
                    AccountSettingsHelper.registerDeviceLogin { onFinished() }
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                    when (errorCode) {
                        // A system or user cancel counts as a quiet ending. Any other code goes to
                        // onFailure with the system's message, or with null when that message is
                        // null or blank.
                        BiometricPrompt.BIOMETRIC_ERROR_CANCELED, BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED -> onFinished()
                        else -> onFailure(errString?.takeIf { it.isNotBlank() }?.let { ErrorResponse(it.toString()) })
                    }
                }
            })
    }
}
