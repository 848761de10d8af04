package com.brivitra.patientengagement.core.deeplink;

/**
 * A link into a feature of the app, opened once the user is signed in.
 */
public interface IDeepLink {
}
