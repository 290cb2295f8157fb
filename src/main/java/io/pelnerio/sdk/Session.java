package io.pelnerio.sdk;

import android.os.SystemClock;

import java.util.UUID;

/**
 * One id while the app is in use. After end(), or when no touch() came for IDLE_MS, the next
 * touch() starts a new id; until then id() keeps answering the last one.
 */
final class Session {
  static final long IDLE_MS = 30 * 60 * 1000L;

  private String id;
  private long lastTouchMs;
  private boolean ended;

  synchronized String id() {
    if (id == null) begin(SystemClock.elapsedRealtime());
    return id;
  }

  synchronized void touch() {
    long now = SystemClock.elapsedRealtime();
    if (id == null || ended || now - lastTouchMs > IDLE_MS) begin(now);
    lastTouchMs = now;
  }

  synchronized void end() {
    ended = true;
  }

  private void begin(long now) {
    id = UUID.randomUUID().toString();
    lastTouchMs = now;
    ended = false;
  }
}
