package com.brivitra.patientengagement.authentication.login.utilities

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Build

/**
 * Device biometric checks, made with the framework's BiometricManager.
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
                val manager = context.getSystemService(BiometricManager::class.java) ?: return false
                manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                val manager = context.getSystemService(BiometricManager::class.java) ?: return false
                @Suppress("DEPRECATION")
                manager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
            }
            else -> {
                @Suppress("DEPRECATION")
                val manager = context.getSystemService(FingerprintManager::class.java) ?: return false
                @Suppress("DEPRECATION")
                manager.isHardwareDetected && manager.hasEnrolledFingerprints()
            }
        }
    }
}
