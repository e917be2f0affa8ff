/*
 * Robolectric tests of the licence states the bridge reports. Most tests seed the licence
 * preferences file directly (trial start, last-seen time, stored certificate) before building a
 * Bridge, so the activity reads that state when it starts. The local vendor server refuses every
 * activation, which lets the tests check how a refusal is handled and that nothing is stored.
 */
package ph.quavovel.grade2ecr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
  /**
   * Same preferences file name the app is expected to read, so writes here are seen by the
   * activity built afterwards.
   */
  private static SharedPreferences preferences() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("g2_native_license_v1", Context.MODE_PRIVATE);
  }

  private static JSONObject status(Bridge app) throws Exception {
    return app.call("licenseStatus", new JSONObject());
  }

  @Test public void newInstallIsInTheDemoTrialAndPushesItsState() throws Exception {
    Bridge app = new Bridge();
    JSONObject status = status(app);
    assertEquals("demo", status.getString("mode"));
    // A new install reports all ninety trial days left, with export disabled.
    assertEquals(90, status.getInt("trialDaysLeft"));
    assertFalse(status.getBoolean("canExport"));
    assertTrue(status.getString("deviceId").matches("[0-9a-f]{64}"));
    // There are two scripts: the licence-changed push sent at startup, then the reply to this
    // call. The push carries the same status as the reply.
    assertEquals(2, app.scripts.size());
    assertTrue(app.scripts.get(0).startsWith("window.__grade2LicenseChanged("));
    assertEquals(status.toString(), new JSONObject(Bridge.arguments(app.scripts.get(0)).getString(0)).toString());
  }

  @Test public void activationChecksTheKeyAndTheServerRefusalReachesThePage() throws Exception {
    Bridge app = new Bridge();
    // A key with too few groups and an empty key both fail the local format check with the same
    // message.
    for (String key : new String[]{"G2-1234-ABCDE", ""})
      assertEquals("Invalid Grade 2 activation key", app.call("activateLicense", new JSONObject().put("key", key)).getString("error"));
    // This well-formed lower-case key passes the local check and reaches the vendor server. The
    // server's refusal text is passed to the page unchanged, no certificate is stored, and the
    // mode stays demo.
    JSONObject refused = app.call("activateLicense", new JSONObject().put("key", "g2-12345-abcde-fghjk-lmnpq-rstuv"));
    assertEquals("Activation key not recognised", refused.getString("error"));
    assertFalse(preferences().contains("certificate"));
    assertEquals("demo", status(app).getString("mode"));
  }

  @Test public void renewWrapsTheStatusAndDeactivateKeepsTheTrial() throws Exception {
    long started = System.currentTimeMillis() - 10L * LicenseManager.DAY;
    // Backdating both start and last-seen by ten days leaves 90 − 10 = 80 days. commit() writes
    // synchronously, so the activity built next sees the values.
    preferences().edit().putLong("startedAt", started).putLong("lastSeen", started).commit();
    Bridge app = new Bridge();
    // renewLicense nests the status under a status key, while deactivateLicense returns the status
    // object itself.
    assertEquals(80, app.call("renewLicense", new JSONObject()).getJSONObject("status").getInt("trialDaysLeft"));
    JSONObject deactivated = app.call("deactivateLicense", new JSONObject());
    assertEquals("demo", deactivated.getString("mode"));
    assertEquals(80, deactivated.getInt("trialDaysLeft"));
    // Deactivating must not restart the trial, so the stored start time is unchanged.
    assertEquals(started, preferences().getLong("startedAt", 0L));
  }

  @Test public void trialEndsAfterNinetyDays() throws Exception {
    // Ninety-one days past the start is beyond ninety, so the mode is expired and the days left
    // stay at 0 rather than going negative.
    long started = System.currentTimeMillis() - 91L * LicenseManager.DAY;
    preferences().edit().putLong("startedAt", started).putLong("lastSeen", started).commit();
    JSONObject status = status(new Bridge());
    assertEquals("expired", status.getString("mode"));
    assertEquals(0, status.getInt("trialDaysLeft"));
  }

  @Test public void clockSetBackIsReported() throws Exception {
    // Last-seen is an hour ahead of now, so the current time looks earlier than a previous run.
    preferences().edit().putLong("startedAt", System.currentTimeMillis()).putLong("lastSeen", System.currentTimeMillis() + 3600000L).commit();
    assertEquals("Device clock moved backwards. Correct date and time.", status(new Bridge()).getString("activationNotice"));
  }

  @Test public void certificateForAnotherDeviceNeedsVerificationEvenWhenRevoked() throws Exception {
    Ed25519PrivateKeyParameters signing = new Ed25519PrivateKeyParameters(new SecureRandom());
    long now = System.currentTimeMillis() / 1000L;
    // The payload is signed with a fresh key whose public half is stored alongside it, so the
    // signature itself can verify. The test expects a product-or-device mismatch, and the mode is
    // verification_required even though revoked is set.
    byte[] payload = new JSONObject().put("v", 1).put("product", "grade2-eclass-record").put("licenseId", "G2-12345")
      .put("deviceId", "0".repeat(64)).put("iat", now - 60).put("exp", now + 86400).toString().getBytes(StandardCharsets.UTF_8);
    Ed25519Signer signer = new Ed25519Signer();
    signer.init(true, signing);
    signer.update(payload, 0, payload.length);
    // The two certificate parts use URL-safe, unpadded, unwrapped Base64 joined by a dot. The
    // public key is stored as standard Base64 of its SubjectPublicKeyInfo encoding.
    int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
    preferences().edit()
      .putString("certificate", Base64.encodeToString(payload, flags) + "." + Base64.encodeToString(signer.generateSignature(), flags))
      .putString("publicKey", Base64.encodeToString(SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(signing.generatePublicKey()).getEncoded(), Base64.NO_WRAP))
      .putBoolean("revoked", true).commit();
    JSONObject status = status(new Bridge());
    assertEquals("verification_required", status.getString("mode"));
    assertEquals("Certificate belongs to a different product or device", status.getString("activationNotice"));
    assertFalse(status.getBoolean("canExport"));
  }

  @Test public void exportIsBlockedInDemoMode() throws Exception {
    // A CSV export is refused in demo mode with the same message prefix as template export.
    JSONObject reply = new Bridge().call("saveBase64", new JSONObject().put("name", "marks.csv").put("base64", "YSxi"));
    assertTrue(reply.getString("error").startsWith("Excel export blocked (demo)."));
  }
}
