package epic.mychart.android.library.utilities;

/**
 * Keys kept in the Android keystore.
 */
public final class KeystoreHelper {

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
}
