/*
 * Stand-in for the SDK's ingest server, which cannot be had here: a small HTTP server on
 * 127.0.0.1 (JDK com.sun.net.httpserver) that takes the batches Uploader posts, checks app id and
 * key, and keeps the batches it accepted. Used in-process by the SDK tests and example.
 */
package io.pelnerio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IngestServer {
  public static final String PATH = "/v1/batch";
  public static final String KEY_HEADER = "X-Pelnerio-Key";

  private final String appId;
  private final Set<String> keys;
  private final HttpServer http;
  private final List<JSONObject> batches = new ArrayList<>();

  /** Starts at once on 127.0.0.1; port 0 takes any free port. */
  public IngestServer(String appId, Set<String> keys, int port) throws IOException {
    this.appId = appId;
    this.keys = new HashSet<>(keys);
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext(PATH, this::handle);
    http.start();
  }

  /** The base URL to give Config.Builder.endpoint. */
  public String endpoint() {
    return "http://127.0.0.1:" + port();
  }

  public int port() {
    return http.getAddress().getPort();
  }

  /** The batches accepted so far, oldest first. */
  public synchronized List<JSONObject> batches() {
    return new ArrayList<>(batches);
  }

  public void stop() {
    http.stop(0);
  }

  private void handle(HttpExchange ex) throws IOException {
    try {
      if (!"POST".equals(ex.getRequestMethod())) {
        answer(ex, 405, "POST only");
        return;
      }
      String key = ex.getRequestHeaders().getFirst(KEY_HEADER);
      if (key == null || !keys.contains(key)) {
        answer(ex, 401, "unknown app key");
        return;
      }
      JSONObject batch;
      try {
        batch = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      } catch (JSONException e) {
        answer(ex, 400, "malformed batch: " + e.getMessage());
        return;
      }
      if (!appId.equals(batch.optString("app_id"))) {
        answer(ex, 400, "unknown app id");
        return;
      }
      String problem = check(batch);
      if (problem != null) {
        answer(ex, 400, "malformed batch: " + problem);
        return;
      }
      synchronized (this) {
        batches.add(batch);
      }
      answer(ex, 200, "accepted " + batch.getJSONArray("events").length() + " events");
    } catch (Exception e) {
      answer(ex, 500, String.valueOf(e));
    }
  }

  /** Why a batch is malformed, or null when it is well formed. */
  private static String check(JSONObject batch) {
    if (batch.optString("session_id").isEmpty()) return "no session_id";
    if (batch.optJSONObject("device") == null) return "no device";
    JSONArray events = batch.optJSONArray("events");
    JSONArray diagnostics = batch.optJSONArray("diagnostics");
    if (events == null || diagnostics == null) return "no events or diagnostics";
    for (int i = 0; i < events.length(); i++) {
      JSONObject e = events.optJSONObject(i);
      if (e == null || e.optString("name").isEmpty()) return "event " + i + " has no name";
    }
    for (int i = 0; i < diagnostics.length(); i++) {
      JSONObject d = diagnostics.optJSONObject(i);
      if (d == null || d.optString("kind").isEmpty()) return "diagnostic " + i + " has no kind";
    }
    return null;
  }

  private static void answer(HttpExchange ex, int code, String text) throws IOException {
    byte[] body = text.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
    ex.sendResponseHeaders(code, body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }
}
