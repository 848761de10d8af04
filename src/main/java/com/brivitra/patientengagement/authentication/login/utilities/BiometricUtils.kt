/*
 * Has two independent entry points. isBiometricAvailable picks a framework API by Android version
 * to tell whether biometric sign-in can work. performBiometricLogin shows the system prompt bound
 * to a cipher and, on success, hands the resulting device token to LoginHelper. The login path
 * needs authHostingApi for the cipher, the org's stored device token and its username. With no
 * host, or a cipher that fails to load, it returns without showing anything or telling the caller.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.CancellationSignal
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import java.security.GeneralSecurityException

/**
 * Device biometric checks, made with the framework's BiometricManager, and biometric login.
 */
object BiometricUtils {

    /**
     * True when the device has biometric hardware with at least one enrolled biometric that can
     * authenticate now. On Android 11+ the biometric must be strong (Class 3), the class that can
     * unlock keystore keys for biometric sign-in; Android 10 asks the device's default check, and
     * Android 8-9 look for an enrolled fingerprint.
     */
    @JvmStatic
    fun isBiometricAvailable(context: Context): Boolean {
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                // A missing BiometricManager service counts as no biometrics.
                val manager = context.getSystemService(BiometricManager::class.java) ?: return false
                // Any result other than BIOMETRIC_SUCCESS gives false, whether there is no
                // hardware, nothing enrolled, or a security update is required.
                manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                val manager = context.getSystemService(BiometricManager::class.java) ?: return false
                @Suppress("DEPRECATION")
                manager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
            }
            else -> {
                // Below Android 10 the deprecated FingerprintManager is the check used; a missing
                // service again gives false.
                @Suppress("DEPRECATION")
                val manager = context.getSystemService(FingerprintManager::class.java) ?: return false
                // Both are required: the hardware must be present and at least one fingerprint
                // enrolled.
                @Suppress("DEPRECATION")
                manager.isHardwareDetected && manager.hasEnrolledFingerprints()
            }
        }
    }

    /**
     * Asks for a biometric with the hosting app's biometric login cipher; once it passes, signs in
     * to the organization with the device token that the unlocked cipher hands out.
     */
    @JvmStatic
    fun performBiometricLogin(context: Context, org: OrganizationLogin) {
        // Without a hosting API no prompt is shown and nothing is reported.
        val host = authHostingApi ?: return
        // Reading the cipher may throw a GeneralSecurityException; that ends the login quietly,
        // before any prompt.
        val cipher = try {
            host.biometricLoginCipher
        } catch (e: GeneralSecurityException) {
            return
        }
        // Prompt callbacks, including the cancel button's empty handler, run on the main thread.
        val executor = context.mainExecutor
        // Only success is handled; errors, failed matches and cancel fall through to the default
        // callbacks and start no login.
        BiometricPrompt.Builder(context)
            .setTitle(context.getString(R.string.wp_biometric_prompt_title))
            .setNegativeButton(context.getString(R.string.wp_generic_cancel), executor) { _, _ -> }
            .build()
            .authenticate(BiometricPrompt.CryptoObject(cipher), CancellationSignal(), executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        // The same cipher the prompt unlocked turns this org's stored device token
                        // into the biometric login token.
                        val token = host.getDeviceBiometricLoginToken(host.getDeviceLoginToken(org.orgId), cipher)
                        // Signs in with the username stored for this org's device token.
                        LoginHelper.performDeviceTokenLogin(org, host.getDeviceTokenLoginUsername(org.orgId), token, true)
                    }
                })
    }
}
