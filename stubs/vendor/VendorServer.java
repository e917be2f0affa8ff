// Stand-in for the vendor's licence and update server, which can't be had here. It listens on the
// loopback address only, at the origin that the grade2.vendorOrigin setting is given. The licence
// endpoints always refuse and it never issues a certificate. Updates are served for real from a
// folder: the newest *.apk in it, its version taken from the file name (e.g. grade2-1.4.0.apk),
// its size and SHA-256 computed from its bytes.
package vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VendorServer {
  private static final Pattern APK = Pattern.compile(".*?-?([0-9]+(?:\\.[0-9]+)*)\\.apk");
  private final HttpServer server;
  private final File releases;

  /** Port 0 takes any free port. */
  public VendorServer(File releases, int port) throws IOException {
    this.releases = releases;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/grade2/v1/activate", exchange -> send(exchange, 403, "application/json", error("Activation key not recognised")));
    server.createContext("/grade2/v1/public-key", exchange -> send(exchange, 403, "application/json", error("No licence is issued here")));
    server.createContext("/grade2/v1/android/", this::release);
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public String origin() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  private static byte[] error(String text) {
    return ("{\"error\":\"" + text + "\"}").getBytes(StandardCharsets.UTF_8);
  }

  private static int compare(String a, String b) {
    String[] x = a.split("\\."), y = b.split("\\.");
    for (int i = 0; i < Math.max(x.length, y.length); i++) {
      long p = i < x.length ? Long.parseLong(x[i]) : 0L, q = i < y.length ? Long.parseLong(y[i]) : 0L;
      if (p != q) return Long.compare(p, q);
    }
    return 0;
  }

  private void release(HttpExchange exchange) throws IOException {
    try {
      String name = exchange.getRequestURI().getPath().substring("/grade2/v1/android/".length());
      File newest = null;
      String version = null;
      File[] files = releases.listFiles();
      for (File file : files == null ? new File[0] : files) {
        Matcher matcher = APK.matcher(file.getName());
        if (!file.isFile() || !matcher.matches()) continue;
        if (name.equals(file.getName())) {
          send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
          return;
        }
        if (version == null || compare(matcher.group(1), version) > 0) {
          newest = file;
          version = matcher.group(1);
        }
      }
      if (!name.equals("latest") || newest == null) {
        send(exchange, 404, "application/json", error("No such release"));
        return;
      }
      byte[] bytes = Files.readAllBytes(newest.toPath());
      StringBuilder hex = new StringBuilder();
      for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", item & 0xff));
      String json = "{\"version\":\"" + version + "\",\"path\":\"/grade2/v1/android/" + newest.getName() +
        "\",\"size\":" + bytes.length + ",\"sha256\":\"" + hex + "\"}";
      send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IOException(e);
    }
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("content-type", type);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
