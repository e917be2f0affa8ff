/*
 * Hosts a single-page web app from bundled assets in a WebView and handles its requests through a
 * JavaScript bridge. Page script calls AppNative.request with a numeric id, an operation name and
 * a JSON string. The request is queued on one background thread and dispatched by operation, and
 * the result object, or an {"error": ...} object, goes back to window.__grade2NativeReceive on the
 * UI thread under the same id. Requests to other origins get an empty response, and navigation
 * away from the asset origin is blocked except for one exact page, which opens in an external
 * browser. Class snapshots are kept in private app storage, while exports and update files go to
 * Downloads through MediaStore on API 29+ or to an app-specific Documents/Exports folder on older
 * releases.
 */
package ph.quavovel.grade2ecr;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * First page loaded; its scheme and authority equal SAFE_ORIGIN, so the request filter below
     * lets it through to the asset loader.
     */
    private static final String APP_START = "https://appassets.androidplatform.net/assets/index.html";
    private static final String SAFE_ORIGIN = "https://appassets.androidplatform.net";
    /**
     * Request code that lets onActivityResult match the picker result to the chooser that started
     * it.
     */
    private static final int PICK_FILE = 4351;
    private WebView webView;
    private LicenseManager licenses;
    /**
     * Callback of the page's open file chooser, held from onShowFileChooser until onActivityResult
     * and set to null after it is answered.
     */
    private ValueCallback<Uri[]> pendingFiles;
    /**
     * A single thread, so bridge operations run one at a time in submission order and snapshot
     * writes never overlap.
     */
    private final ExecutorService jobs = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        licenses = new LicenseManager(this);
        WebView.setWebContentsDebuggingEnabled(false);
        webView = new WebView(this);
        setContentView(webView);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Pages come over https from the asset loader, so file: URL access stays off while
        // content: access stays on.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setMediaPlaybackRequiresUserGesture(true);
        // Makes AppBridge.request callable from page script as window.AppNative; only
        // @JavascriptInterface methods are exposed.
        webView.addJavascriptInterface(new AppBridge(), "AppNative");
        WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
            .build();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri u = request.getUrl();
                // The origin is scheme plus authority: any /assets/ URL on the app host matches
                // SAFE_ORIGIN, and a script on any other host does not.
                String origin = u.getScheme() + "://" + u.getAuthority();
                if (!SAFE_ORIGIN.equals(origin)) {
                    // Other origins get an empty text/plain body and never reach the network.
                    return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
                }
                // The loader returns null for app-host paths outside /assets/, and the WebView
                // then loads them itself.
                return loader.shouldInterceptRequest(u);
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri u = request.getUrl();
                // Only an exact main-frame URL match opens the browser; the same address with a
                // query string falls through to the origin check and is blocked.
                if (request.isForMainFrame() && "https://shop.example/products/".equals(u.toString())) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, u);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(MainActivity.this, "No browser is available. Install a browser to buy a license.", Toast.LENGTH_LONG).show();
                    }
                    // Returning true keeps the WebView on its current page whether or not a
                    // browser was found.
                    return true;
                }
                // True cancels the load, so the WebView only navigates within the asset origin.
                return !SAFE_ORIGIN.equals(u.getScheme() + "://" + u.getAuthority());
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A chooser still waiting from an earlier call is answered with null (cancelled)
                // so its callback is not dropped when the field is overwritten.
                if (pendingFiles != null) pendingFiles.onReceiveValue(null);
                pendingFiles = callback;
                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    startActivityForResult(intent, PICK_FILE);
                    return true;
                } catch (Exception e) {
                    // False tells the WebView that no chooser was shown, and the callback is
                    // released.
                    pendingFiles = null;
                    Toast.makeText(MainActivity.this, "Cannot open document picker", Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        });
        webView.loadUrl(APP_START);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == PICK_FILE) {
            Uri[] out = null;
            // A cancelled pick, missing data, or a result without getData() gives null, which the
            // page receives as a cancellation; only one document is returned.
            if (result == RESULT_OK && data != null && data.getData() != null) out = new Uri[]{data.getData()};
            if (pendingFiles != null) {
                pendingFiles.onReceiveValue(out);
                pendingFiles = null;
            }
        }
    }

    /**
     * Both arguments pass through JSONObject.quote as string literals, e.g.
     * __grade2NativeReceive("17","{\"saved\":true}"), so the page must parse the second one. Calls
     * come from the worker thread, and webView is read again on the UI thread because onDestroy
     * may have set it to null in between.
     */
    private void result(String id, JSONObject value) {
        if (isFinishing() || webView == null) return;
        runOnUiThread(() -> {
            WebView view = webView;
            if (view != null) view.evaluateJavascript("window.__grade2NativeReceive(" + JSONObject.quote(id) + "," + JSONObject.quote(value.toString()) + ")", null);
        });
    }

    /**
     * Replaces characters that Windows forbids in file names, so "a/b:c.json" becomes
     * "a_b_c.json"; null or a result left empty becomes Grade2_Backup.json. Truncating to 130
     * characters can cut off an extension, so callers check the extension on the returned value.
     */
    private static String safeFile(String value) {
        if (value == null) value = "Grade2_Backup.json";
        value = value.replaceAll("[\\\\/:*?\"<>|]", "_");
        if (value.length() > 130) value = value.substring(0, 130);
        return value.isEmpty() ? "Grade2_Backup.json" : value;
    }

    /**
     * On API 29+ a Downloads row is inserted with IS_PENDING=1, which keeps it hidden from other
     * apps until the bytes are written and the flag is cleared. Any failure deletes the row so no
     * empty entry is left. Older releases write to app-specific external Documents/Exports and
     * fsync, replacing a file of the same name.
     */
    private void save(byte[] bytes, String descriptiveName, String mime) throws Exception {
        // Empty input is rejected before any MediaStore row is created.
        if (bytes.length == 0) throw new IOException("Empty file");
        String name = safeFile(descriptiveName);
        if (Build.VERSION.SDK_INT >= 29) {
            ContentResolver r = getContentResolver();
            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            v.put(MediaStore.MediaColumns.MIME_TYPE, mime == null || mime.isEmpty() ? "application/octet-stream" : mime);
            v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Grade 2 E-Class Record");
            v.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri u = r.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            if (u == null) throw new IOException("Android Downloads unavailable");
            try {
                try (OutputStream out = r.openOutputStream(u)) {
                    if (out == null) throw new IOException("Cannot open Downloads");
                    out.write(bytes);
                    out.flush();
                }
                // Values are cleared first, so the update changes only IS_PENDING and leaves name
                // and path as they are.
                v.clear();
                v.put(MediaStore.MediaColumns.IS_PENDING, 0);
                r.update(u, v, null, null);
            } catch (Exception e) {
                r.delete(u, null, null);
                throw e;
            }
        } else {
            File dir = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Exports");
            if (!dir.exists() && !dir.mkdirs()) throw new IOException("Could not create app exports folder");
            File file = new File(dir, name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
                out.getFD().sync();
            }
        }
    }

    /**
     * Publishes files the same way as save but streams an existing file in 64 KiB chunks instead
     * of holding it in memory. Only a failed copy deletes the row, because the pending flag is
     * cleared after the try block. The legacy branch does not fsync.
     */
    private void saveFile(File file, String descriptiveName, String mime) throws Exception {
        if (!file.isFile()) throw new IOException("Verified file missing");
        if (Build.VERSION.SDK_INT >= 29) {
            ContentResolver r = getContentResolver();
            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.DISPLAY_NAME, safeFile(descriptiveName));
            v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Grade 2 E-Class Record");
            v.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri u = r.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            if (u == null) throw new IOException("Android Downloads unavailable");
            try (InputStream in = new FileInputStream(file); OutputStream out = r.openOutputStream(u)) {
                if (out == null) throw new IOException("Downloads storage unavailable");
                byte[] b = new byte[65536]; int n;
                while ((n = in.read(b)) != -1) out.write(b, 0, n);
                out.flush();
            } catch (Exception e) {
                r.delete(u, null, null);
                throw e;
            }
            v.clear();
            v.put(MediaStore.MediaColumns.IS_PENDING, 0);
            r.update(u, v, null, null);
        } else {
            File dir = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Exports");
            if (!dir.exists() && !dir.mkdirs()) throw new IOException("Cannot create export folder");
            try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(new File(dir, safeFile(descriptiveName)))) {
                byte[] b = new byte[65536]; int n;
                while ((n = in.read(b)) != -1) out.write(b, 0, n);
            }
        }
    }

    /**
     * The result of mkdirs is ignored, so a failure to create the directory shows up later as a
     * write error in atomic.
     */
    private File archiveDir() {
        File dir = new File(getFilesDir(), "Grade2-Backups");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * The length check rejects a large file before reading it, and the running-size check catches
     * a file that grows during the read. With a maximum of 12 MiB (12,582,912 bytes), a
     * 12,582,913-byte file fails at once.
     */
    private static byte[] read(File file, int maximum) throws Exception {
        if (file.length() > maximum) throw new IOException("Backup too large");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try (FileInputStream input = new FileInputStream(file)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                if (output.size() > maximum) throw new IOException("Backup too large");
            }
        }
        return output.toByteArray();
    }

    /**
     * Data is written and synced to "<name>.writing" before the target is touched, so a crash
     * while writing leaves the previous snapshot intact.
     */
    private static void atomic(File target, byte[] bytes) throws Exception {
        File temp = new File(target.getParentFile(), target.getName() + ".writing");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(bytes);
            out.getFD().sync();
        }
        if (target.exists() && !target.delete()) throw new IOException("Cannot replace prior snapshot");
        if (!temp.renameTo(target)) throw new IOException("Could not commit snapshot");
    }

    /**
     * A snapshot must parse as a JSON object of at most 12,582,912 characters (characters, not
     * bytes) and have the keys students, scores, hps and school; their values are not checked.
     * Malformed text throws JSONException, which reaches the page as the error message.
     */
    private static void checkBackup(String value) throws Exception {
        if (value == null || value.length() > 12 * 1024 * 1024) throw new IOException("Invalid or oversized class data");
        JSONObject state = new JSONObject(value);
        if (!state.has("students") || !state.has("scores") || !state.has("hps") || !state.has("school")) {
            throw new IOException("Not a Grade 2 class backup");
        }
    }

    /**
     * Overwrites the single latest.json that recover reads back.
     */
    private JSONObject persist(String value) throws Exception {
        checkBackup(value);
        atomic(new File(archiveDir(), "latest.json"), value.getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("saved", true);
    }

    private JSONObject archive(String value, String reason) throws Exception {
        checkBackup(value);
        // Characters outside letters, digits, underscore and hyphen become underscores: reason
        // "bulk import!" gives before_bulk_import__<millis>.json. A missing reason gives "" from
        // optString, so the file name becomes before__<millis>.json.
        String safe = (reason == null ? "archive" : reason).replaceAll("[^a-zA-Z0-9_-]", "_");
        String name = "before_" + safe + "_" + System.currentTimeMillis() + ".json";
        atomic(new File(archiveDir(), name), value.getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("archived", true);
    }

    /**
     * The file is checked again on read, so a corrupt latest.json returns an error rather than
     * found:false; the state comes back as a string, not a nested object.
     */
    private JSONObject recover() throws Exception {
        File latest = new File(archiveDir(), "latest.json");
        if (!latest.exists()) return new JSONObject().put("found", false);
        String state = new String(read(latest, 12 * 1024 * 1024), StandardCharsets.UTF_8);
        checkBackup(state);
        return new JSONObject().put("found", true).put("state", state);
    }

    private static String message(Exception e) {
        String value = e.getMessage();
        // Messages are capped at 220 characters, and a missing message falls back to the
        // exception's class name.
        return value == null ? e.getClass().getSimpleName() : value.substring(0, Math.min(220, value.length()));
    }

    /**
     * Runs on the worker thread. Each case returns the response object, and any exception,
     * including a missing key in getString, becomes an error response in AppBridge.
     */
    private JSONObject operation(String kind, JSONObject param) throws Exception {
        switch (kind) {
            case "activateLicense":
                return licenses.activate(param.getString("key"));
            case "renewLicense":
                // renewLicense wraps the revalidate result under "status", while licenseStatus
                // returns it unwrapped.
                return new JSONObject().put("status", licenses.revalidate());
            case "licenseStatus":
                return licenses.revalidate();
            case "deactivateLicense":
                return licenses.deactivate();
            case "persistSnapshot":
                return persist(param.getString("state"));
            case "archiveSnapshot":
                return archive(param.getString("state"), param.optString("reason"));
            case "recoverSnapshot":
                return recover();
            case "saveBase64": {
                String file = safeFile(param.getString("name"));
                // A .json name is treated as a class backup and validated as a snapshot; the other
                // allowed extensions are exports gated by licenses.mustAllowExport. "Grades.XLSX"
                // passes the case-insensitive regex, while "notes.pdf" is rejected.
                boolean backup = file.toLowerCase(Locale.ROOT).endsWith(".json");
                if (!file.matches("(?i).*\\.(json|xlsx|xlsm|xlsb|xls|csv|txt)$")) throw new IOException("Unsupported file type");
                if (!backup) licenses.mustAllowExport();
                // Android's Base64.decode throws IllegalArgumentException on bad input, which is
                // reported as an error.
                byte[] value = Base64.decode(param.getString("base64"), Base64.DEFAULT);
                if (backup) checkBackup(new String(value, StandardCharsets.UTF_8));
                if (!backup) licenses.mustAllowExport();
                save(value, file, param.optString("mime", "application/octet-stream"));
                return new JSONObject().put("saved", true).put("bytes", value.length);
            }
            case "checkUpdate":
                return UpdateManager.check();
            case "downloadUpdate": {
                // The release object comes from the page and must contain version, which is used
                // in the output name. Once download returns, the finally block deletes the APK it
                // returned whether or not the copy succeeds.
                JSONObject release = param.getJSONObject("release");
                File apk = UpdateManager.download(this, release);
                try {
                    saveFile(apk, "Grade2_EClass_Record_Android_" + release.getString("version") + ".apk", "application/vnd.android.package-archive");
                    return new JSONObject().put("downloaded", true);
                } finally {
                    apk.delete();
                }
            }
            case "exportExactTemplate": {
                licenses.mustAllowExport();
                String file = safeFile(param.getString("fileName"));
                // Only a .xlsm name is accepted, and the check is case-insensitive; the "state"
                // parameter is a JSON string parsed here.
                if (!file.toLowerCase(Locale.ROOT).endsWith(".xlsm")) throw new IOException("Only macro-enabled XLSM template allowed");
                byte[] workbook = TemplateExporter.export(this, new JSONObject(param.getString("state")));
                licenses.mustAllowExport();
                save(workbook, file, "application/vnd.ms-excel.sheet.macroEnabled.12");
                return new JSONObject().put("saved", true).put("bytes", workbook.length).put("worksheets", 29);
            }
            default: throw new IOException("Unsupported operation");
        }
    }

    /**
     * Runs on a WebView binder thread, so it only checks the input and passes the work on. A
     * request is dropped without any reply if the id is not 1 to 12 digits, the operation name is
     * over 40 characters, or the JSON is over 20 MiB of characters.
     */
    private class AppBridge {
        @JavascriptInterface public void request(String id, String operation, String json) {
            if (id == null || !id.matches("[0-9]{1,12}") || operation == null || operation.length() > 40 || json == null || json.length() > 20 * 1024 * 1024) return;
            jobs.submit(() -> {
                JSONObject out = new JSONObject();
                try {
                    JSONObject param = new JSONObject(json);
                    out = operation(operation, param);
                    // After license operations the page also gets __grade2LicenseChanged with the
                    // new state, posted before the regular result.
                    if (operation.equals("licenseStatus") || operation.equals("activateLicense") || operation.equals("deactivateLicense")) {
                        final JSONObject changed = out;
                        runOnUiThread(() -> { if (webView != null) webView.evaluateJavascript("window.__grade2LicenseChanged(" + JSONObject.quote(changed.toString()) + ")", null); });
                    }
                } catch (Exception e) {
                    try { out = new JSONObject().put("error", message(e)); } catch (Exception ignored) {}
                }
                // Every request that is accepted gets exactly one reply, whether it succeeded or
                // failed.
                result(id, out);
            });
        }
    }

    @Override public void onBackPressed() {
        if (webView != null) {
            // evaluateJavascript gives a JSON-encoded result, so the boolean arrives as "true". If
            // the license modal is visible, the script clicks continueDemoBtn and the back press
            // is used up; otherwise the default behaviour runs. When webView is null, nothing
            // happens.
            webView.evaluateJavascript("(function(){if(document.querySelector('#licenseModal:not(.hidden)')){document.querySelector('#continueDemoBtn').click();return true;}return false})()", handled -> { if (!"true".equals(handled)) super.onBackPressed(); });
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts the worker, and any result that still arrives is dropped by the
        // checks in result.
        jobs.shutdownNow();
        if (webView != null) {
            webView.removeJavascriptInterface("AppNative");
            webView.destroy();
            webView = null;
        }
    }
}
