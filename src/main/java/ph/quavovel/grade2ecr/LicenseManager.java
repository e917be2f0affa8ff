/*
 * Tracks a 90-day trial and an activated license, keeping all state in one private
 * SharedPreferences file. To activate, the app sends a normalized key and a hashed device id to
 * the license server. It then checks the returned public key against a second endpoint and against
 * any key already stored, and verifies the Ed25519-signed certificate. Only then does it save the
 * certificate, and the activation key encrypted under an Android Keystore AES-GCM key. plainStatus
 * derives the current mode from the trial start, a clock check, certificate verification, a
 * revoked flag and the age of the last online check. revalidate replays activation with the
 * decrypted key, and mustAllowExport gates export on the resulting canExport flag.
 */
package ph.quavovel.grade2ecr;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.json.JSONObject;

final class LicenseManager {
  // The grade2.vendorOrigin system property points runs and tests at another server.
  static final String ORIGIN = System.getProperty("grade2.vendorOrigin", "https://licenses.example");
  /**
   * Milliseconds: DAY is 86,400,000 and TRIAL is 7,776,000,000 (90 days).
   */
  static final long DAY = 24L * 60L * 60L * 1000L;
  static final long TRIAL = 90L * DAY;
  static final long GRACE = DAY;
  private static final String KEY_ALIAS = "ExampleVendor_Grade2_Android_License_Encryption_v1";
  /**
   * "G2-", five digits, then four dash-separated groups of five characters from A-Z and 2-9;
   * activate relies on the first eight characters being the license id.
   */
  private static final Pattern KEY = Pattern.compile("G2-\\d{5}(?:-[A-Z2-9]{5}){4}");

  /**
   * Carries the HTTP status of an error reply so revalidate can tell a server rejection apart from
   * other I/O failures.
   */
  static final class LicenseHttpException extends IOException {
    final int status;
    LicenseHttpException(String message, int status) {
      super(message);
      this.status = status;
    }
  }

  private final Context app;
  private final SharedPreferences preferences;

  LicenseManager(Context context) {
    app = context.getApplicationContext();
    preferences = app.getSharedPreferences("g2_native_license_v1", Context.MODE_PRIVATE);
    // Seeds the trial start only on the first construction for this preferences file, so later
    // instances keep counting from first use; commit writes synchronously.
    if (!preferences.contains("startedAt")) {
      preferences.edit()
        .putLong("startedAt", System.currentTimeMillis())
        .putLong("lastSeen", System.currentTimeMillis())
        .commit();
    }
  }

  /**
   * Lowercase hex of a SHA-256 digest, always 64 characters.
   */
  private static String sha256(String value) throws Exception {
    return hex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
  }

  static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder();
    // Masking with 0xff turns a negative byte such as -1 into 255, so it prints as "ff" rather
    // than a sign-extended value.
    for (byte item : bytes) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
    return out.toString();
  }

  /**
   * Uses ANDROID_ID when it has at least 8 characters, otherwise a random UUID persisted under
   * fallbackId; the prefixed hash is what leaves the device, not the raw value.
   */
  private String id() throws Exception {
    String value = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
    if (value == null || value.length() < 8) {
      value = preferences.getString("fallbackId", null);
      if (value == null) {
        value = UUID.randomUUID().toString();
        preferences.edit().putString("fallbackId", value).commit();
      }
    }
    return sha256("ExampleVendor-Grade2-Android-v1:" + value);
  }

  // Rejects clocks set back more than ten minutes behind the last seen time.
  private boolean clockOk() {
    long now = System.currentTimeMillis();
    long last = preferences.getLong("lastSeen", 0L);
    // Tolerates up to 600,000 ms of backward drift: with lastSeen at 1,000,000,000, a now of
    // 999,500,000 passes but 999,000,000 fails.
    if (now < last - 10L * 60L * 1000L) return false;
    // lastSeen only moves forward, so a tolerated small step back does not lower the reference
    // point.
    if (now > last) preferences.edit().putLong("lastSeen", now).commit();
    return true;
  }

  /**
   * Certificate parts are URL-safe Base64 without padding, unlike the standard Base64 used for the
   * public key and stored ciphertext.
   */
  private static byte[] b64u(String value) {
    return Base64.decode(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
  }

  /**
   * Sends a JSON POST when post is non-null, otherwise a GET; timeout is in milliseconds and
   * applies to both connecting and reading.
   */
  static JSONObject getJson(String path, JSONObject post, int timeout) throws Exception {
    URL url = new URL(ORIGIN + path);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    // Redirects are not followed, and any 3xx below is rejected, so requests stay on ORIGIN.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(timeout);
    connection.setReadTimeout(timeout);
    connection.setRequestProperty("accept", "application/json");
    connection.setRequestProperty("cache-control", "no-store");
    try {
      if (post != null) {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("content-type", "application/json");
        try (OutputStream stream = connection.getOutputStream()) {
          stream.write(post.toString().getBytes(StandardCharsets.UTF_8));
        }
      }
      int status = connection.getResponseCode();
      if (status >= 300 && status < 400) throw new IOException("Unexpected license-server redirect");
      // Error statuses still have their body read, so the server's "error" text can be raised as a
      // LicenseHttpException.
      InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      if (stream == null) throw new IOException("Missing license-server response");
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int read;
      // Response body is capped to guard against oversized replies.
      try (InputStream input = stream) {
        while ((read = input.read(buffer)) != -1) {
          output.write(buffer, 0, read);
          // Checked after each chunk, so reading stops as soon as the total passes 15000 bytes.
          if (output.size() > 15000) throw new IOException("License response too large");
        }
      }
      JSONObject json = new JSONObject(output.toString("UTF-8"));
      if (status >= 400) throw new LicenseHttpException(json.optString("error", "License server rejected the request"), status);
      return json;
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Creates the 256-bit keystore key lazily on first use; randomized encryption makes the keystore
   * pick the IV. The result is "base64(IV).base64(ciphertext+tag)", and the standard alphabet has
   * no dot, so decrypt's split is unambiguous.
   */
  private static String encrypt(String raw) throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (!store.containsAlias(KEY_ALIAS)) {
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(
        KEY_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true)
        .setKeySize(256)
        .build());
      generator.generateKey();
    }
    SecretKey key = (SecretKey) store.getKey(KEY_ALIAS, null);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key);
    return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "." +
      Base64.encodeToString(cipher.doFinal(raw.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
  }

  /**
   * Returns null on any failure, including no stored value (an empty string splits into one part),
   * a missing keystore key or a failed GCM tag check.
   */
  private String decrypt() {
    try {
      String encoded = preferences.getString("keyEncrypted", "");
      String[] parts = encoded.split("\\.");
      if (parts.length != 2) return null;
      KeyStore store = KeyStore.getInstance("AndroidKeyStore");
      store.load(null);
      SecretKey key = (SecretKey) store.getKey(KEY_ALIAS, null);
      if (key == null) return null;
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // 128 is the GCM tag length in bits, taken with the IV stored before the dot.
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
      return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
    } catch (Exception error) {
      return null;
    }
  }

  private JSONObject verify(String certificate, String publicKey, String boundDevice, long now) throws Exception {
    // Size limits are checked before any decoding or parsing; the Ed25519 signature must be
    // exactly 64 bytes.
    if (certificate.length() > 5000 || publicKey.length() > 600) throw new IOException("Malformed certificate");
    String[] parts = certificate.split("\\.");
    if (parts.length != 2) throw new IOException("Malformed activation certificate");
    byte[] payload = b64u(parts[0]);
    byte[] signature = b64u(parts[1]);
    if (payload.length > 3000 || signature.length != 64) throw new IOException("Malformed signed certificate");
    // The public key is DER SubjectPublicKeyInfo in standard Base64, parsed by BouncyCastle.
    AsymmetricKeyParameter key = PublicKeyFactory.createKey(Base64.decode(publicKey, Base64.DEFAULT));
    if (!(key instanceof Ed25519PublicKeyParameters)) throw new IOException("Not an Ed25519 signing key");
    Ed25519Signer verifier = new Ed25519Signer();
    verifier.init(false, (Ed25519PublicKeyParameters) key);
    verifier.update(payload, 0, payload.length);
    if (!verifier.verifySignature(signature)) throw new IOException("License certificate signature is invalid");
    JSONObject payloadJson = new JSONObject(new String(payload, StandardCharsets.UTF_8));
    // The payload must name version 1, this product, a "G2-" plus five-digit license id, and
    // exactly the caller's hashed device id.
    if (
      payloadJson.optInt("v") != 1 ||
      !"grade2-eclass-record".equals(payloadJson.optString("product")) ||
      !payloadJson.optString("licenseId").matches("G2-\\d{5}") ||
      !boundDevice.equals(payloadJson.optString("deviceId"))
    ) throw new IOException("Certificate belongs to a different product or device");
    long issuedAt = payloadJson.optLong("iat", 0L);
    long expiresAt = payloadJson.optLong("exp", 0L);
    long currentSeconds = now / 1000L;
    // Times are in seconds: the validity span may be at most 7,776,120 s (90 days plus 120 s), iat
    // may sit up to 300 s ahead for clock skew, and the certificate lapses once current time
    // reaches exp.
    if (issuedAt <= 0 || expiresAt <= issuedAt || expiresAt - issuedAt > TRIAL / 1000L + 120L ||
      issuedAt > currentSeconds + 300L || currentSeconds >= expiresAt) {
      throw new IOException("License certificate expired or dates invalid");
    }
    return payloadJson;
  }

  private JSONObject plainStatus() throws Exception {
    long now = System.currentTimeMillis();
    // Adding DAY - 1 rounds up: a start 89.5 days ago leaves 0.5 day, giving 1 day left, while
    // exactly 90 days gives 0 and "expired"; a missing startedAt counts as a fresh trial.
    long remaining = Math.max(0L, preferences.getLong("startedAt", now) + TRIAL - now + DAY - 1L);
    int daysLeft = (int) (remaining / DAY);
    String mode = daysLeft > 0 ? "demo" : "expired";
    JSONObject out = new JSONObject()
      .put("mode", mode)
      .put("trialDaysLeft", daysLeft)
      .put("daysTotal", (int) (TRIAL / DAY))
      .put("canExport", false)
      .put("deviceId", id());
    // A backward clock returns trial status with a notice and skips the certificate, so "licensed"
    // cannot be reported.
    if (!clockOk()) return out.put("activationNotice", "Device clock moved backwards. Correct date and time.");
    String certificate = preferences.getString("certificate", null);
    String publicKey = preferences.getString("publicKey", null);
    if (certificate == null || publicKey == null) return out;
    try {
      JSONObject payload = verify(certificate, publicKey, id(), now);
      out.put("licenseId", payload.getString("licenseId"));
      // Revocation is checked after verification, so licenseId is still included in the output.
      if (preferences.getBoolean("revoked", false))
        return out.put("mode", "revoked").put("activationNotice", "License was revoked or rejected by ExampleVendor");
      long verifiedAt = preferences.getLong("verifiedAt", 0L);
      // The last online check must be under one day old and at most five minutes in the future; a
      // check 25 hours old yields verification_required.
      if (verifiedAt <= 0 || verifiedAt > now + 5L * 60L * 1000L || now - verifiedAt > DAY)
        return out.put("mode", "verification_required").put("activationNotice", "Reconnect for online license verification");
      return out.put("mode", "licensed").put("canExport", true).put("lastOnlineVerifiedAt", new Date(verifiedAt).toString());
    } catch (Exception error) {
      // Any verification failure is reported as verification_required, carrying the exception
      // message as the notice.
      return out.put("mode", "verification_required").put("activationNotice", error.getMessage());
    }
  }

  /**
   * The entry points synchronize on this instance, so their preference reads and writes do not
   * interleave.
   */
  synchronized JSONObject status() throws Exception {
    return plainStatus();
  }

  synchronized JSONObject activate(String rawKey) throws Exception {
    // A null key becomes "", which fails the pattern; input is trimmed and upper-cased before
    // matching.
    String key = rawKey == null ? "" : rawKey.trim().toUpperCase(Locale.ROOT);
    if (!KEY.matcher(key).matches()) throw new IOException("Invalid Grade 2 activation key");
    if (!clockOk()) throw new IOException("Correct your device clock before activating");
    JSONObject response = getJson(
      "/grade2/v1/activate",
      new JSONObject().put("key", key).put("deviceId", id()),
      11000
    );
    if (!response.optBoolean("ok") || response.optString("certificate").isEmpty() || response.optString("publicKeySpkiBase64").isEmpty())
      throw new IOException("Incomplete activation response");
    String publicKey = response.getString("publicKeySpkiBase64");
    // A second, independent fetch of the signing key must agree with the one in the activation
    // reply.
    JSONObject publicInfo = getJson("/grade2/v1/public-key", null, 11000);
    if (!"Ed25519".equals(publicInfo.optString("algorithm")) || !publicKey.equals(publicInfo.optString("publicKeySpkiBase64")))
      throw new IOException("Server public-key mismatch");
    String previous = preferences.getString("publicKey", null);
    // Pins the first accepted key; a different key fails until deactivate removes the stored one.
    if (previous != null && !previous.equals(publicKey)) throw new IOException("License signing key unexpectedly changed");
    JSONObject payload = verify(response.getString("certificate"), publicKey, id(), System.currentTimeMillis());
    // substring(0, 8) is safe because the pattern guarantees at least "G2-" plus five digits.
    if (!key.substring(0, 8).equals(payload.optString("licenseId")))
      throw new IOException("Signed license slot mismatch");
    String encrypted = encrypt(key);
    // commit returns false when the write fails, which is turned into an error rather than
    // reporting success.
    if (!preferences.edit()
      .putString("certificate", response.getString("certificate"))
      .putString("publicKey", publicKey)
      .putString("licenseId", payload.optString("licenseId"))
      .putString("keyEncrypted", encrypted)
      .putBoolean("revoked", false)
      .putLong("verifiedAt", System.currentTimeMillis())
      .commit()) throw new IOException("Could not save license");
    return plainStatus();
  }

  // Re-runs activation with the stored key; rejection statuses mark the license revoked.
  synchronized JSONObject revalidate() throws Exception {
    // Without a stored certificate or a decryptable key, there is nothing to replay, so only the
    // current status is returned.
    if (preferences.getString("certificate", null) == null) return plainStatus();
    String key = decrypt();
    if (key == null) return plainStatus();
    try {
      return activate(key);
    } catch (LicenseHttpException error) {
      if (error.status == 401 || error.status == 403 || error.status == 409)
        preferences.edit().putBoolean("revoked", true).commit();
      return plainStatus();
    } catch (IOException offline) {
      return plainStatus();
    }
  }

  synchronized JSONObject mustAllowExport() throws Exception {
    // Each export attempt goes online first; offline failures still allow export while verifiedAt
    // is under a day old.
    JSONObject status = revalidate();
    if (!status.optBoolean("canExport"))
      throw new IOException("Excel export blocked (" + status.optString("mode") + "). Activate or verify your Grade 2 license. JSON backup remains available.");
    return status;
  }

  synchronized JSONObject deactivate() throws Exception {
    // startedAt, lastSeen and fallbackId are kept, so deactivating does not restart the trial; the
    // keystore key also remains.
    preferences.edit()
      .remove("certificate")
      .remove("keyEncrypted")
      .remove("licenseId")
      .remove("publicKey")
      .remove("verifiedAt")
      .remove("revoked")
      .commit();
    return plainStatus();
  }
}
