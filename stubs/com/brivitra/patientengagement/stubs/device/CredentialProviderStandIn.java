// Stand-in for the device's credential provider (its passkey manager, a sign-in service that cannot be had
// here): for tests and the start command, not part of the app. install() makes Robolectric a device without
// the framework credential service, where androidx.credentials' CredentialManager takes the provider named by
// the androidx.credentials.CREDENTIAL_PROVIDER_KEY meta-data of a service in the app's package.
package com.brivitra.patientengagement.stubs.device;

import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.robolectric.shadows.ShadowServiceManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Creates passkeys (an EC key pair per credential, kept in memory) and signs in with the ones it holds.
 * Create answers a new credential id and clientDataJSON with the request's challenge and origin; get answers
 * an assertion signed by a held credential for the request's rpId and allowCredentials, or NoCredentialException.
 */
public final class CredentialProviderStandIn implements CredentialProvider {

    private record Passkey(String id, String rpId, String userHandle, KeyPair keys) {
    }

    private static final List<Passkey> PASSKEYS = new CopyOnWriteArrayList<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Context context;

    public CredentialProviderStandIn(Context context) {
        this.context = context;
    }

    /** Makes this the provider of the app's package, holding no passkeys; call it before the app's contexts look for one. */
    public static void install(Context context) {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        ServiceInfo service = new ServiceInfo();
        service.packageName = context.getPackageName();
        service.name = CredentialProviderStandIn.class.getName();
        service.metaData = new Bundle();
        service.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", CredentialProviderStandIn.class.getName());
        shadowOf(context.getPackageManager()).addOrUpdateService(service);
        PASSKEYS.clear();
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onCreateCredential(Context caller, CreateCredentialRequest request, CancellationSignal cancellationSignal,
                                   Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        if (!(request instanceof CreatePublicKeyCredentialRequest publicKey)) {
            executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("only passkeys")));
            return;
        }
        try {
            JSONObject options = new JSONObject(publicKey.getRequestJson());
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            // The request's excludeCredentials list is never read, so a credential is made even
            // where WebAuthn has the authenticator refuse because one of the excluded ids is
            // already held.
            Passkey passkey = new Passkey(base64Url(randomBytes()), options.getJSONObject("rp").getString("id"),
                    options.getJSONObject("user").getString("id"), generator.generateKeyPair());
            String clientData = clientData("webauthn.create", options.getString("challenge"), publicKey.getOrigin());
            // The attestation object is UTF-8 JSON with the public key in X.509 encoding, unlike
            // WebAuthn, where it is CBOR holding authenticator data and a COSE key; a consumer
            // that parses it as CBOR will fail.
            JSONObject attestation = new JSONObject().put("fmt", "none").put("rpId", passkey.rpId())
                    .put("publicKey", base64Url(passkey.keys().getPublic().getEncoded()));
            JSONObject response = new JSONObject().put("clientDataJSON", clientData)
                    .put("attestationObject", base64Url(attestation.toString().getBytes(StandardCharsets.UTF_8)));
            // Passkeys are only ever appended, so a second create for the same rpId and user id
            // keeps both, where a WebAuthn authenticator replaces the older discoverable
            // credential; onGetCredential then answers with the first match in list order.
            PASSKEYS.add(passkey);
            String json = credential(passkey, response).toString();
            executor.execute(() -> callback.onResult(new CreatePublicKeyCredentialResponse(json)));
        } catch (JSONException | GeneralSecurityException e) {
            executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException(e.getMessage())));
        }
    }

    @Override
    public void onGetCredential(Context caller, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        try {
            for (CredentialOption option : request.getCredentialOptions()) {
                if (!(option instanceof GetPublicKeyCredentialOption publicKey)) {
                    continue;
                }
                JSONObject options = new JSONObject(publicKey.getRequestJson());
                JSONArray allowed = options.optJSONArray("allowCredentials");
                for (Passkey passkey : PASSKEYS) {
                    if (passkey.rpId().equals(options.optString("rpId")) && (allowed == null || allowed.length() == 0
                            || allowed.toString().contains("\"" + passkey.id() + "\""))) {
                        String json = assertion(passkey, options.getString("challenge"), request.getOrigin()).toString();
                        executor.execute(() -> callback.onResult(new GetCredentialResponse(new PublicKeyCredential(json))));
                        return;
                    }
                }
            }
        } catch (JSONException | GeneralSecurityException e) {
            executor.execute(() -> callback.onError(new NoCredentialException(e.getMessage())));
            return;
        }
        executor.execute(() -> callback.onError(new NoCredentialException("no passkey for this request")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal, Executor executor,
                                  CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }

    /** The assertion: authenticatorData (rpId hash, user present and verified, counter 0) signed with clientDataJSON's hash. */
    private JSONObject assertion(Passkey passkey, String challenge, String origin) throws JSONException, GeneralSecurityException {
        String clientData = clientData("webauthn.get", challenge, origin);
        byte[] authenticatorData = new byte[37];
        System.arraycopy(sha256(passkey.rpId().getBytes(StandardCharsets.UTF_8)), 0, authenticatorData, 0, 32);
        authenticatorData[32] = 0x05;
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(passkey.keys().getPrivate());
        signature.update(authenticatorData);
        signature.update(sha256(Base64.decode(clientData, Base64.URL_SAFE)));
        return credential(passkey, new JSONObject().put("clientDataJSON", clientData)
                .put("authenticatorData", base64Url(authenticatorData)).put("signature", base64Url(signature.sign()))
                .put("userHandle", passkey.userHandle()));
    }

    /** clientDataJSON, base64url: the request's origin, or the app's as a device gives it (from its package name here). */
    private String clientData(String type, String challenge, String origin) throws JSONException, GeneralSecurityException {
        String from = origin != null ? origin
                : "android:apk-key-hash:" + base64Url(sha256(context.getPackageName().getBytes(StandardCharsets.UTF_8)));
        return base64Url(new JSONObject().put("type", type).put("challenge", challenge).put("origin", from)
                .toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject credential(Passkey passkey, JSONObject response) throws JSONException {
        return new JSONObject().put("id", passkey.id()).put("rawId", passkey.id()).put("type", "public-key")
                .put("authenticatorAttachment", "platform").put("response", response);
    }

    private static byte[] sha256(byte[] data) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static byte[] randomBytes() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static String base64Url(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
