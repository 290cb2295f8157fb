/*
 * Holds the SDK settings as final package-visible fields that the rest of the SDK reads directly.
 * Instances come only from Builder: each setter normalizes or clamps its input, and build checks
 * the required values before copying everything into a new Config.
 */
package io.pelnerio.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK configuration, created through {@link Builder}.
 */
public final class Config {

  /**
   * Trimmed, non-blank keys in the order appKey was called. They are copied into a new array here,
   * so later calls on the same Builder do not change a Config that was already built.
   */
  final String[] appKeys;
  final String appId;
  final String endpoint;
  final int batchSize;
  final long flushIntervalMs;
  final boolean collectFingerprint;
  final boolean collectDiagnostics;
  final boolean debug;

  /**
   * Reached only through build, after the required-value checks have passed.
   */
  private Config(Builder b) {
    this.appKeys = b.appKeys.toArray(new String[0]);
    this.appId = b.appId;
    this.endpoint = b.endpoint;
    this.batchSize = b.batchSize;
    this.flushIntervalMs = b.flushIntervalMs;
    this.collectFingerprint = b.collectFingerprint;
    this.collectDiagnostics = b.collectDiagnostics;
    this.debug = b.debug;
  }

  public String endpoint() {
    return endpoint;
  }

  public static final class Builder {
    private final List<String> appKeys = new ArrayList<>();
    private String appId;
    private String endpoint = "https://ingest.example";
    private int batchSize = 40;
    private long flushIntervalMs = 30000L;
    private boolean collectFingerprint = true;
    private boolean collectDiagnostics = true;  // forward crash/error diagnostics
    private boolean debug = false;

    public Builder appKey(String k) {
      // Null and blank keys are skipped and duplicates are kept. For example, " k1 " is stored as
      // "k1".
      if (k != null && !k.trim().isEmpty()) appKeys.add(k.trim());
      return this;
    }

    public Builder appId(String id) {
      this.appId = id;
      return this;
    }

    public Builder endpoint(String url) {
      // Only one trailing slash is removed, so "x//" becomes "x/". Null keeps the previous value.
      // An empty string is accepted here but rejected by build.
      if (url != null) this.endpoint = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
      return this;
    }

    public Builder batchSize(int n) {
      // Values below 1 are raised to 1, so 0 becomes 1.
      this.batchSize = Math.max(1, n);
      return this;
    }

    public Builder flushIntervalMs(long ms) {
      // Intervals below one second are raised, so 500 becomes 1000.
      this.flushIntervalMs = Math.max(1000L, ms);
      return this;
    }

    public Builder collectFingerprint(boolean v) {
      this.collectFingerprint = v;
      return this;
    }

    public Builder collectDiagnostics(boolean v) {
      this.collectDiagnostics = v;
      return this;
    }

    public Builder debug(boolean v) {
      this.debug = v;
      return this;
    }

    public Config build() {
      // Fails fast with IllegalArgumentException, checking keys first, then appId, then endpoint.
      if (appKeys.isEmpty()) throw new IllegalArgumentException("appKey is required");
      if (appId == null || appId.isEmpty()) throw new IllegalArgumentException("appId is required");
      if (endpoint == null || endpoint.isEmpty()) throw new IllegalArgumentException("endpoint is required");
      return new Config(this);
    }
  }
}
