package epic.mychart.android.library.utilities;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

/**
 * Keys kept in the Android keystore.
 */
public final class KeystoreHelper {

    public static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    /** The key that encrypts the biometric login's device secret; it opens only after a biometric prompt. */
    public static final String BIOMETRIC_KEY_ALIAS = "MyChart_BiometricKey";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    private KeystoreHelper() {
    }

    /** A keystore operation failed. */
    public static class KeystoreHelperException extends Exception {
        public KeystoreHelperException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** A key could not be created. */
    public static class KeyCreationException extends KeystoreHelperException {
        public KeyCreationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Creates (or replaces) the AES key under alias in the keystore. With requireBiometric the key
     * is usable only after the user authenticates with a biometric, and a newly enrolled biometric
     * invalidates it.
     */
    public static void createKey(String alias, boolean requireBiometric) throws KeyCreationException {
        try {
            KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE);
            if (requireBiometric) {
                spec.setUserAuthenticationRequired(true).setInvalidatedByBiometricEnrollment(true);
            }
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
            generator.init(spec.build());
            generator.generateKey();
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new KeyCreationException("Cannot create keystore key " + alias, e);
        }
    }

    /**
     * A cipher that encrypts with the biometric key, to hand to the biometric prompt.
     *
     * @throws KeyPermanentlyInvalidatedException when a biometric was enrolled after the key was made
     * @throws KeyStoreException when there is no biometric key or the keystore cannot give it
     */
    public static Cipher getBiometricCipher() throws KeyPermanentlyInvalidatedException, KeyStoreException {
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            keyStore.load(null);
            Key key = keyStore.getKey(BIOMETRIC_KEY_ALIAS, null);
            if (key == null) {
                throw new KeyStoreException("No biometric key in the keystore");
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher;
        } catch (KeyPermanentlyInvalidatedException | KeyStoreException e) {
            throw e;
        } catch (GeneralSecurityException | IOException e) {
            throw new KeyStoreException("Cannot open the biometric key", e);
        }
    }
}
