/*
 * Checks how MainActivity sets up its page: the asset page it loads, how its WebViewClient answers
 * requests and navigations, and how the back button defers to the page. Requests are built as a
 * minimal anonymous WebResourceRequest in which only the URL varies.
 */
package ph.quavovel.grade2ecr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  private static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  @Test public void startsOnTheAssetPageAndKeepsItInItsOrigin() throws Exception {
    Bridge app = new Bridge();
    String page = "https://appassets.androidplatform.net/assets/index.html";
    assertEquals(page, shadowOf(app.web).getLastLoadedUrl());
    assertNotNull(shadowOf(app.web).getJavascriptInterface("AppNative"));
    assertEquals("Grade 2 E-Class Record", app.activity.getString(R.string.app_name));

    WebViewClient client = shadowOf(app.web).getWebViewClient();
    // The asset origin is answered from the app's assets with the same bytes as assets/index.html.
    WebResourceResponse asset = client.shouldInterceptRequest(app.web, request(page));
    assertEquals("text/html", asset.getMimeType());
    byte[] expected;
    try (InputStream in = app.activity.getAssets().open("index.html")) { expected = in.readAllBytes(); }
    try (InputStream in = asset.getData()) { assertEquals(new String(expected, "UTF-8"), new String(in.readAllBytes(), "UTF-8")); }
    assertTrue(new String(expected, "UTF-8").contains("id=\"licenseModal\""));
    // A request to any other host gets an empty body instead of a network fetch: the first read
    // returns -1.
    WebResourceResponse other = client.shouldInterceptRequest(app.web, request("https://cdn.example/x.js"));
    assertEquals(-1, other.getData().read());

    // Other hosts are kept out of the WebView (true), and the asset page with a fragment loads in
    // place (false). The shop URL is also overridden and opened as a browser intent. Because the
    // next started activity is that intent, other.example started none.
    assertTrue(client.shouldOverrideUrlLoading(app.web, request("https://other.example/")));
    assertFalse(client.shouldOverrideUrlLoading(app.web, request("https://appassets.androidplatform.net/assets/index.html#x")));
    assertTrue(client.shouldOverrideUrlLoading(app.web, request("https://shop.example/products/")));
    Intent browser = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("https://shop.example/products/", browser.getDataString());

    // Back runs a script referring to #continueDemoBtn and waits for its answer. A true answer
    // keeps the activity, and false finishes it.
    app.activity.onBackPressed();
    assertTrue(shadowOf(app.web).getLastEvaluatedJavascript().contains("#continueDemoBtn"));
    shadowOf(app.web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(app.activity.isFinishing());
    app.activity.onBackPressed();
    shadowOf(app.web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(app.activity.isFinishing());
  }
}
