/*
 * Tests the update path through the bridge against the local vendor server's release folder. The
 * newest APK is announced and downloaded into the Downloads collection, a tampered digest is
 * refused, and an unreachable server gives an error reply. Release files are written into the
 * shared folder for each test and deleted afterwards, because that folder persists for the whole
 * run.
 */
package ph.quavovel.grade2ecr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  private final byte[] apk = "PK stand-in release bytes".getBytes();
  private File older, newer;

  private Bridge withReleases() throws Exception {
    // 1.10.0 must win over 1.9.0, which a numeric comparison per part gives and a plain text
    // comparison would not.
    older = new File(Bridge.releases(), "grade2-1.9.0.apk");
    newer = new File(Bridge.releases(), "grade2-1.10.0.apk");
    Files.write(older.toPath(), new byte[]{1, 2, 3});
    Files.write(newer.toPath(), apk);
    return new Bridge();
  }

  @After public void removeReleases() {
    if (older != null) older.delete();
    if (newer != null) newer.delete();
  }

  @Test public void checksAndDownloadsTheNewestRelease() throws Exception {
    Bridge app = withReleases();
    JSONObject release = app.call("checkUpdate", new JSONObject());
    assertEquals("1.10.0", release.getString("version"));
    assertEquals(apk.length, release.getLong("size"));
    assertEquals("/grade2/v1/android/grade2-1.10.0.apk", release.getString("path"));

    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    shadowOf(app.activity.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), saved);
    // The Downloads entry holds exactly the served bytes, and no .apk is left in the cache
    // afterwards.
    assertTrue(app.call("downloadUpdate", new JSONObject().put("release", release)).getBoolean("downloaded"));
    assertArrayEquals(apk, saved.toByteArray());
    ContentValues values = shadowOf(app.activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
    assertEquals("Grade2_EClass_Record_Android_1.10.0.apk", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    assertEquals("application/vnd.android.package-archive", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    assertEquals(0, app.activity.getCacheDir().listFiles((dir, name) -> name.endsWith(".apk")).length);

    // Only the digest changes, so the release still passes validation, but the downloaded bytes no
    // longer match. No second Downloads row is inserted, and the cache stays empty.
    release.put("sha256", "0".repeat(64));
    assertEquals("Update failed verification", app.call("downloadUpdate", new JSONObject().put("release", release)).getString("error"));
    assertEquals(1, shadowOf(app.activity.getContentResolver()).getInsertStatements().size());
    assertEquals(0, app.activity.getCacheDir().listFiles((dir, name) -> name.endsWith(".apk")).length);
  }

  @Test public void checkWithNoServerReachableAnswersAnError() throws Exception {
    Bridge app = new Bridge();
    // Stopping the server makes the connection refused. The finally block restarts it on the same
    // port, because later tests in the run still use the origin already read.
    Bridge.vendor.stop();
    try {
      assertTrue(app.call("checkUpdate", new JSONObject()).getString("error").contains("refused"));
    } finally {
      Bridge.restartVendor();
    }
  }
}
