package io.pelnerio.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts one JSON batch to the ingest endpoint. A key the endpoint refuses as unauthorized gives
 * way to the next configured key; the key last accepted is tried first next time.
 */
final class Uploader {

  static final String PATH = "/v1/batch";
  static final String KEY_HEADER = "X-Pelnerio-Key";

  /** Outcome of one send. Failures are either retryable (keep the batch) or refused (drop it). */
  static final class Result {
    public final boolean ok;
    public final boolean retryable;
    public final String message;

    Result(boolean ok, boolean retryable, String message) {
      this.ok = ok;
      this.retryable = retryable;
      this.message = message;
    }
  }

  private final Config cfg;
  private volatile int keyIndex;

  Uploader(Config config) {
    this.cfg = config;
  }

  Result send(JSONObject device, List<String> events, List<JSONObject> diagnostics, String sessionId) {
    byte[] body;
    try {
      JSONArray evs = new JSONArray();
      for (String e : events) {
        // Events are stored as JSON strings; one that no longer parses is left out.
        try { evs.put(new JSONObject(e)); } catch (JSONException ignored) {}
      }
      JSONObject batch = new JSONObject();
      batch.put("app_id", cfg.appId);
      batch.put("session_id", sessionId);
      batch.put("device", device);
      batch.put("events", evs);
      batch.put("diagnostics", new JSONArray(diagnostics));
      body = batch.toString().getBytes(StandardCharsets.UTF_8);
    } catch (Throwable t) {
      return new Result(false, false, "batch not built: " + t);
    }
    String refused = "";
    int start = keyIndex;
    for (int i = 0; i < cfg.appKeys.length; i++) {
      int k = (start + i) % cfg.appKeys.length;
      int code;
      String answer;
      HttpURLConnection c = null;
      try {
        c = (HttpURLConnection) new URL(cfg.endpoint + PATH).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        c.setRequestProperty(KEY_HEADER, cfg.appKeys[k]);
        c.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = c.getOutputStream()) {
          out.write(body);
        }
        code = c.getResponseCode();
        answer = read(code < 400 ? c.getInputStream() : c.getErrorStream());
      } catch (IOException e) {
        return new Result(false, true, "network: " + e);
      } finally {
        if (c != null) c.disconnect();
      }
      String message = "HTTP " + code + (answer.isEmpty() ? "" : " " + answer);
      if (code == 401 || code == 403) {
        refused = message;
        continue;
      }
      keyIndex = k;
      if (code >= 200 && code < 300) return new Result(true, false, message);
      return new Result(false, code >= 500 || code == 429, message);
    }
    return new Result(false, false, "every app key refused: " + refused);
  }

  /** The first 200 characters of an answer body, "" when there is none. */
  private static String read(InputStream in) throws IOException {
    if (in == null) return "";
    try (InputStream s = in) {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] chunk = new byte[4096];
      for (int n; (n = s.read(chunk)) > 0; ) buf.write(chunk, 0, n);
      String text = buf.toString("UTF-8").trim();
      return text.length() <= 200 ? text : text.substring(0, 200);
    }
  }
}
