/*
 * Test helper that builds MainActivity under Robolectric and drives its JavaScript bridge. The
 * constructor first makes sure the local vendor server is running and the system properties point
 * at it, then sets up the activity and takes the first child of the content view as the WebView.
 * call() invokes the AppNative request method by reflection. It then steps the main looper one
 * task at a time, recording every newly evaluated script, until the reply script appears or 30
 * seconds pass.
 */
package ph.quavovel.grade2ecr;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import vendor.VendorServer;

/** Starts MainActivity against the vendor stand-in and calls its AppNative bridge as the page does. */
final class Bridge {
  final MainActivity activity;
  final WebView web;
  /** Every script that MainActivity sent to the page, in order. */
  final List<String> scripts = new ArrayList<>();

  Bridge() throws Exception {
    releases();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /**
   * LicenseManager reads its origin once per class loading, so the stand-in is started once per
   * test run, before the first activity, and its origin and release folder stay for the run.
   */
  static synchronized File releases() throws Exception {
    // The releases property doubles as the started-once flag, and it is set last, after the server
    // and the origin property exist.
    if (System.getProperty("grade2.test.releases") == null) {
      File folder = Files.createTempDirectory("grade2-releases").toFile();
      vendor = new VendorServer(folder, 0);
      System.setProperty("grade2.vendorOrigin", vendor.origin());
      System.setProperty("grade2.test.releases", folder.getPath());
    }
    return new File(System.getProperty("grade2.test.releases"));
  }

  static VendorServer vendor;

  /** Starts the stand-in again at the origin that LicenseManager has read. */
  static synchronized void restartVendor() throws Exception {
    // Reuses the port from the recorded origin, so requests still reach the new server. Here
    // releases() only returns the existing folder, because its property is already set.
    vendor = new VendorServer(releases(), java.net.URI.create(System.getProperty("grade2.vendorOrigin")).getPort());
  }

  void send(String id, String operation, Object param) throws Exception {
    Object bridge = shadowOf(web).getJavascriptInterface("AppNative");
    Method request = bridge.getClass().getMethod("request", String.class, String.class, String.class);
    request.setAccessible(true);
    request.invoke(bridge, id, operation, param.toString());
  }

  /** Sends one request and returns the reply that reaches __grade2NativeReceive. */
  JSONObject call(String operation, JSONObject param) throws Exception {
    // Every request uses id 7, and replies are matched by script prefix rather than by id, so only
    // one request should be outstanding at a time.
    send("7", operation, param);
    for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
      String reply = nextScript();
      // Other scripts, such as licence-change pushes, are skipped but still recorded. In the reply
      // script, argument index 1 is a JSON string, which is parsed again into the reply object.
      if (reply != null && reply.startsWith("window.__grade2NativeReceive(")) return new JSONObject(arguments(reply).getString(1));
      // Sleeps only when the looper produced nothing new, giving background work time to post its
      // result.
      if (reply == null) Thread.sleep(5);
    }
    throw new AssertionError("No reply to " + operation);
  }

  /** Runs one task on the main looper and returns the script it sent to the page, if any. */
  String nextScript() {
    if (shadowOf(Looper.getMainLooper()).isIdle()) return null;
    String before = shadowOf(web).getLastEvaluatedJavascript();
    shadowOf(Looper.getMainLooper()).runOneTask();
    String after = shadowOf(web).getLastEvaluatedJavascript();
    // This is a reference comparison: the same String object means the task evaluated no new
    // script.
    if (after == null || after == before) return null;
    scripts.add(after);
    return after;
  }

  static JSONArray arguments(String script) throws Exception {
    // Wraps the text between the first '(' and the last ')' in brackets, so the call's arguments
    // parse as a JSON array. This works only while every argument is a valid JSON literal.
    return new JSONArray("[" + script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')) + "]");
  }
}
