/*
 * Robolectric tests of the class-data operations reached through the page bridge: saving and
 * recovering the latest snapshot, archiving a copy, writing a backup file to the Downloads
 * collection, refusing unknown operations, and handing a picked document to the page through the
 * file chooser. Each test builds a fresh Bridge and checks both the JSON reply and what reached
 * app storage or the content resolver.
 */
package ph.quavovel.grade2ecr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.ValueCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class ClassDataTest {
  /**
   * Smallest state the tests treat as a valid backup: a school object plus students, scores and
   * hps. The refusals below show that the same lists without school are not accepted.
   */
  static final String BACKUP = "{\"school\":{\"schoolName\":\"Ilog ES\"},\"students\":[{\"id\":\"a\",\"name\":\"Ana\",\"sex\":\"Female\"},"
    + "{\"id\":\"b\",\"name\":\"Ben\",\"sex\":\"Male\"}],\"scores\":{},\"hps\":{}}";

  private static JSONObject state(String value) throws Exception {
    return new JSONObject().put("state", value);
  }

  @Test public void savedClassDataIsRecoveredAndBadDataNeverReplacesIt() throws Exception {
    Bridge app = new Bridge();
    // A fresh activity has no snapshot yet, so recovery reports found false before anything is
    // saved.
    assertFalse(app.call("recoverSnapshot", new JSONObject()).getBoolean("found"));
    assertTrue(app.call("persistSnapshot", state(BACKUP)).getBoolean("saved"));
    // The first refused state lacks school, and the next call sends truncated JSON. Both must fail
    // without overwriting the saved BACKUP, which the recovery at the end proves.
    assertEquals("Not a Grade 2 class backup", app.call("persistSnapshot", state("{\"students\":[],\"scores\":{},\"hps\":{}}")).getString("error"));
    assertTrue(app.call("persistSnapshot", state("{\"students\":")).has("error"));
    JSONObject recovered = app.call("recoverSnapshot", new JSONObject());
    assertTrue(recovered.getBoolean("found"));
    assertEquals(BACKUP, recovered.getString("state"));
  }

  @Test public void archiveWritesBesideTheLatestSnapshot() throws Exception {
    Bridge app = new Bridge();
    app.call("persistSnapshot", state(BACKUP));
    String other = BACKUP.replace("Ilog ES", "Bukid ES");
    // The reason contains a space and a slash. The file-name pattern below expects both as
    // underscores, followed by a numeric suffix.
    assertTrue(app.call("archiveSnapshot", state(other).put("reason", "term 2/reset")).getBoolean("archived"));
    File folder = new File(app.activity.getFilesDir(), "Grade2-Backups");
    File[] archived = folder.listFiles((dir, name) -> name.matches("before_term_2_reset_[0-9]+\\.json"));
    assertEquals(1, archived.length);
    assertEquals(other, new String(Files.readAllBytes(archived[0].toPath()), StandardCharsets.UTF_8));
    // latest.json still holds the earlier persisted state, so archiving writes a separate file and
    // leaves the latest snapshot alone.
    assertEquals(BACKUP, new String(Files.readAllBytes(new File(folder, "latest.json").toPath()), StandardCharsets.UTF_8));
  }

  @Test public void backupFileIsSavedToDownloads() throws Exception {
    Bridge app = new Bridge();
    ShadowContentResolver resolver = shadowOf(app.activity.getContentResolver());
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    // Robolectric's resolver hands out this stream for the row URI ending in /1, which the first
    // insert here is expected to return, so the written bytes can be read back.
    resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), saved);
    String encoded = Base64.encodeToString(BACKUP.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    JSONObject reply = app.call("saveBase64", new JSONObject().put("name", "Q1/Math:Final.json").put("base64", encoded).put("mime", "application/json"));
    assertTrue(reply.getBoolean("saved"));
    assertEquals(BACKUP, saved.toString("UTF-8"));
    ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
    assertEquals("Q1_Math_Final.json", inserted.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    assertEquals("Download/Grade 2 E-Class Record", inserted.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    // The row is inserted as pending and later updated to not pending, so the file becomes visible
    // only after its bytes are written.
    assertEquals(1, (int) inserted.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));

    // Three refusals follow: a disallowed extension, empty content, and content that is not a
    // class backup. The insert count still at one shows that none of them created a Downloads row.
    assertEquals("Unsupported file type", app.call("saveBase64", new JSONObject().put("name", "tool.exe").put("base64", encoded)).getString("error"));
    assertTrue(app.call("saveBase64", new JSONObject().put("name", "b.json").put("base64", "")).has("error"));
    assertEquals("Not a Grade 2 class backup", app.call("saveBase64", new JSONObject().put("name", "b.json").put("base64", "e30=")).getString("error"));
    assertEquals(1, resolver.getInsertStatements().size());
  }

  @Test public void unknownOperationsAndBadIdsAreRefused() throws Exception {
    Bridge app = new Bridge();
    // The malformed id 7x produces no reply script at all, so after the unsupported-operation
    // reply exactly one script exists.
    app.send("7x", "licenseStatus", new JSONObject());
    assertEquals("Unsupported operation", app.call("formatPhone", new JSONObject()).getString("error"));
    assertEquals(1, app.scripts.size());
  }

  @Test public void fileChooserHandsThePickedFileToThePage() throws Exception {
    Bridge app = new Bridge();
    List<Uri[]> picked = new ArrayList<>();
    ValueCallback<Uri[]> callback = picked::add;
    // The first pass returns a picked document with RESULT_OK, and the second returns a null
    // result with RESULT_CANCELED. The callback must receive the URI array and then null.
    for (Intent result : new Intent[]{new Intent().setData(Uri.parse("content://docs/class.json")), null}) {
      assertTrue(shadowOf(app.web).getWebChromeClient().onShowFileChooser(app.web, callback, null));
      Intent chooser = shadowOf(app.activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.getAction());
      shadowOf(app.activity).receiveResult(chooser, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }
    assertArrayEquals(new Uri[]{Uri.parse("content://docs/class.json")}, picked.get(0));
    assertNull(picked.get(1));
  }
}
