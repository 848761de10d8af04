package epic.mychart.android.library.api.enums;

/**
 * How far the current user has signed in.
 */
public enum WPAPIAuthenticationStatus {
    /** No user is signed in. */
    NOT_AUTHENTICATED,
    /** Sign-in has begun but is not complete, for example while a second factor is outstanding. */
    PARTIALLY_AUTHENTICATED,
    /** A user is signed in and the session is ready. */
    FULLY_AUTHENTICATED
}
