/*
 * Validates a release description from the vendor's update endpoint and downloads the APK it names
 * into the app cache, checking length and SHA-256 as the bytes arrive. check() fetches the latest
 * release through LicenseManager.getJson and normalises it with checked(). download() runs
 * checked() again on whatever release it is handed, so a release altered in between is refused
 * before any connection opens. Both throw on any failure, and download returns the file only after
 * both checks pass, deleting it otherwise.
 */
package ph.quavovel.grade2ecr;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class UpdateManager {
  /**
   * Upper bound on the announced size: 200 × 1024 × 1024 = 209715200 bytes. Because checked()
   * rejects anything larger, the running-total test in download also caps the transfer at this
   * size.
   */
  private static final long MAX_APK = 200L * 1024L * 1024L;

  private UpdateManager() {}

  // A release names a version, an APK path on the vendor origin, its size and its SHA-256. The
  // page hands the release back for download, so the same check runs again there.
  private static JSONObject checked(JSONObject release) throws Exception {
    String version = release.optString("version");
    String path = release.optString("path");
    long size = release.optLong("size", 0L);
    String sha256 = release.optString("sha256").toLowerCase(Locale.ROOT);
    // The version is one to four dot-separated numeric parts, so 1.10.0 passes and 1.10.0-beta
    // fails. The path must be a plain file name directly under /grade2/v1/android/ ending in .apk.
    // The separate '..' test also refuses names such as a..apk, which the character class allows.
    // The digest was lowercased first, so an uppercase hex value still passes.
    if (!version.matches("[0-9]{1,4}(?:\\.[0-9]{1,6}){0,3}") || !path.matches("/grade2/v1/android/[A-Za-z0-9_.-]{1,120}\\.apk") ||
      path.contains("..") || size <= 0 || size > MAX_APK || !sha256.matches("[0-9a-f]{64}"))
      throw new IOException("Invalid update release");
    // Returns a new object holding only the four checked fields, so extra keys in the incoming
    // release never reach download.
    return new JSONObject().put("version", version).put("path", path).put("size", size).put("sha256", sha256);
  }

  static JSONObject check() throws Exception {
    return checked(LicenseManager.getJson("/grade2/v1/android/latest", null, 11000));
  }

  // Fetches the APK from the vendor origin only, without redirects and no larger than announced,
  // into the cache folder. A file whose size or SHA-256 does not match is deleted.
  static File download(Context context, JSONObject release) throws Exception {
    JSONObject checked = checked(release);
    long size = checked.getLong("size");
    // Fixed name, so each download overwrites the file left by the previous one.
    File file = new File(context.getCacheDir(), "grade2-update.apk");
    HttpURLConnection connection = (HttpURLConnection) new URL(LicenseManager.ORIGIN + checked.getString("path")).openConnection();
    // Redirects are not followed, so a 3xx reply fails the 200 test below instead of fetching from
    // another host.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(30000);
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    long total = 0L;
    try {
      if (connection.getResponseCode() != 200) throw new IOException("Update download failed (HTTP " + connection.getResponseCode() + ")");
      try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file)) {
        byte[] buffer = new byte[65536];
        int read;
        while ((read = input.read(buffer)) != -1) {
          total += read;
          // Stops as soon as the stream passes the announced size, before the offending chunk is
          // hashed or written. For example, with 25 bytes announced, a first read of 65536 bytes
          // throws at once.
          if (total > size) throw new IOException("Update larger than announced");
          digest.update(buffer, 0, read);
          output.write(buffer, 0, read);
        }
      }
      // A short stream fails here too, because total must equal size exactly. The hex digest must
      // equal the lowercased value that checked() stored.
      if (total != size || !LicenseManager.hex(digest.digest()).equals(checked.getString("sha256"))) throw new IOException("Update failed verification");
      return file;
    } catch (Exception error) {
      // Any failure, including a non-200 reply, removes the cached file, and the same exception is
      // rethrown.
      file.delete();
      throw error;
    } finally {
      connection.disconnect();
    }
  }
}
