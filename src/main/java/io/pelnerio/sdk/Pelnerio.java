/*
 * Runs the SDK as a process-wide singleton. init builds it around the application context,
 * restores the install and user ids from SharedPreferences, and starts lifecycle tracking, crash
 * diagnostics and a repeating flush timer. track turns events into JSON and adds them to an
 * EventQueue. flush runs on the single pelnerio-io thread: it takes a batch plus pending
 * diagnostics, attaches the device description, sends them through Uploader, and returns the batch
 * to the queues on a retryable failure. track, identify and setEnabled catch Throwable so their
 * failures stay inside the SDK.
 */
package io.pelnerio.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public entry point. Uploads and device collection run on a single background thread; a periodic
 * flush is scheduled from the main looper.
 */
public final class Pelnerio {

  private static final String TAG = "pelnerio";
  private static final String PREFS = "io.pelnerio.state";
  private static final String K_INSTALL = "install_id";
  private static final String K_FIRST = "first_launch_ms";
  private static final String K_USER = "user_id";
  private static final String K_REFERRER = "referrer";
  private static final String K_REFERRER_DONE = "referrer_read";

  /**
   * Volatile so the unsynchronized reads in init and get see the assigned instance without taking
   * the lock.
   */
  private static volatile Pelnerio instance;

  private final Context appCtx;
  private final Config cfg;
  private final SharedPreferences state;
  private final EventQueue queue;
  private final Uploader uploader;
  private final Diagnostics diag;
  private final Session session = new Session();
  /**
   * One daemon thread serializes device building, referrer reading and every flush, so two uploads
   * never run at once. Being a daemon, it does not keep the process alive.
   */
  private final ExecutorService ioExecutor =
      Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "pelnerio-io");
        t.setDaemon(true);
        return t;
      });
  /**
   * Drives only the periodic flush timer. The work it posts is handed on to ioExecutor.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Makes start run its setup at most once.
   */
  private final AtomicBoolean started = new AtomicBoolean(false);

  private final String installId;
  private volatile String userId = "";
  /**
   * Stays null until the background task in start finishes. flush builds and caches it on demand
   * if it is still null.
   */
  private volatile JSONObject deviceJson; // built off the main thread
  /**
   * Set once by readReferrerOnce on the io thread. A device description built before then carries
   * no referrer.
   */
  private volatile String referrer = "";

  /**
   * Reads preferences synchronously on the caller's thread, which is the main thread when called
   * from Application.onCreate.
   */
  private Pelnerio(Context app, Config config) {
    this.appCtx = app;
    this.cfg = config;
    this.queue = new EventQueue(app);
    this.uploader = new Uploader(config);
    this.diag = Diagnostics.get(app);
    this.state = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    this.installId = ensureInstallId();
    // The identified user survives restarts.
    this.userId = state.getString(K_USER, "");
  }

  /** Initialize the SDK once (call from Application.onCreate). Re-invocation is ignored. */
  public static Pelnerio init(Context context, Config config) {
    // Fast path without the lock. The second null check inside the lock stops two racing callers
    // from each constructing an instance. Once set, a later config argument is ignored.
    if (instance != null) return instance;
    synchronized (Pelnerio.class) {
      if (instance == null) {
        Context app = context.getApplicationContext();
        // Falls back to the given context when no application context is available. Lifecycle
        // tracking then registers only if that context is an Application.
        instance = new Pelnerio(app != null ? app : context, config);
        instance.start();
      }
      return instance;
    }
  }

  /** The singleton, or null before init. */
  public static Pelnerio get() {
    return instance;
  }

  private void start() {
    if (!started.compareAndSet(false, true)) return;
    // A failing lifecycle registration is logged and does not stop the rest of the setup.
    try {
      if (appCtx instanceof Application) {
        ((Application) appCtx).registerActivityLifecycleCallbacks(new Lifecycle());
      }
    } catch (Throwable t) {
      dbg("lifecycle registration failed", t);
    }
    if (cfg.collectDiagnostics) Diagnostics.installCrashHandler();
    // The steps run in order on the io thread. buildDevice runs while referrer is still empty, so
    // the referrer is patched into the result afterwards. The install event is queued before the
    // first flush so it can go out in that flush.
    ioExecutor.execute(() -> {
      deviceJson = buildDevice();
      referrer = readReferrerOnce();
      if (deviceJson != null) {
        try { deviceJson.put("referrer", referrer); } catch (JSONException ignored) {}
      }
      maybeSendInstallEvent();
      flush();
    });
    scheduleFlush();
  }

  private void scheduleFlush() {
    // Each run re-posts itself, so a flush is requested every flushIntervalMs for the life of the
    // process. The upload is handed to the io thread rather than run on the main thread.
    main.postDelayed(new Runnable() {
      @Override public void run() {
        ioExecutor.execute(Pelnerio.this::flush);
        scheduleFlush();
      }
    }, cfg.flushIntervalMs);
  }

  // -- lifecycle ----------------------------------------------------------------------------

  private void onForeground() {
    session.touch();
    trackNow("app_open");
    ioExecutor.execute(this::flush);
  }

  private void onBackground() {
    // The session is touched first so app_background carries the current session id. The session
    // is ended only after that event is queued.
    session.touch();
    trackNow("app_background");
    session.end();
    ioExecutor.execute(this::flush);
  }

  // -- public API ---------------------------------------------------------------------------

  public void track(String eventName) {
    track(eventName, null, 0, null);
  }

  public void track(String eventName, Map<String, ?> properties) {
    track(eventName, properties, 0, null);
  }

  /**
   * Builds the event synchronously on the caller's thread; only the upload is deferred. A value of
   * exactly 0 and an empty currency are omitted. With the default batchSize of 40, the track call
   * that makes the queue reach 40 posts a flush, as does every later call while the queue is still
   * at or above 40.
   */
  public void track(String eventName, Map<String, ?> properties, double value, String currency) {
    try {
      // Null or empty names, and every event while collection is disabled, are dropped silently.
      // Any failure is swallowed, so track never throws into the host app.
      if (eventName == null || eventName.isEmpty() || !isEnabled()) return;
      session.touch();
      JSONObject ev = new JSONObject();
      ev.put("name", eventName);
      ev.put("ts", System.currentTimeMillis());
      ev.put("sid", session.id());
      // Events carry user_id only after identify has set a non-empty id.
      if (!userId.isEmpty()) ev.put("user_id", userId);
      if (value != 0) ev.put("value", value);
      if (currency != null && !currency.isEmpty()) ev.put("currency", currency);
      JSONObject props = toJson(properties);
      if (props != null) ev.put("props", props);
      queue.add(ev);
      if (queue.size() >= cfg.batchSize) ioExecutor.execute(this::flush);
    } catch (Throwable t) {
      dbg("track failed", t);
    }
  }

  private void trackNow(String eventName) {
    track(eventName, null, 0, null);
  }

  /** Associate subsequent events with a user id (pass null/empty to clear). */
  public void identify(String newUserId) {
    try {
      userId = (newUserId == null) ? "" : newUserId;
      state.edit().putString(K_USER, userId).apply();
    } catch (Throwable t) {
      dbg("identify failed", t);
    }
  }

  /** Clear the identified user (e.g. on logout). */
  public void reset() {
    identify(null);
  }

  /** Force an immediate flush on the background thread. */
  public void flushNow() {
    ioExecutor.execute(this::flush);
  }

  /** SYNCHRONOUSLY upload pending diagnostics (crash/error) — used for an immediate crash flush. */
  void flushDiagnosticsBlocking() {
    // Runs on the caller's thread and sends only diagnostics, with an empty event list. If the
    // device description is not built yet, one is built here but not cached.
    try {
      if (!isEnabled() || diag == null) return;
      JSONObject dev = deviceJson != null ? deviceJson : buildDevice();
      if (dev == null) return;
      List<JSONObject> diagEvents = diag.take(cfg.batchSize);
      if (diagEvents.isEmpty()) return;
      Uploader.Result r = uploader.send(dev, new ArrayList<>(), diagEvents, session.id());
      // As in flush, a retryable failure (no network) puts the taken entries back.
      if (!r.ok && r.retryable) diag.requeue(diagEvents);
    } catch (Throwable ignored) {
    }
  }

  /** True once the device description has been built. */
  public boolean isReady() {
    return deviceJson != null;
  }

  /** Enable/disable collection (persisted). Disabling clears the pending queue. */
  public void setEnabled(boolean enabled) {
    try {
      // Stored under "enabled", which isEnabled reads with a default of true. Disabling clears
      // pending events but leaves diagnostics queued. track, flush and flushDiagnosticsBlocking
      // all check the flag on each call.
      state.edit().putBoolean("enabled", enabled).apply();
      if (!enabled) queue.clear();
    } catch (Throwable t) {
      dbg("setEnabled failed", t);
    }
  }

  // -- internals ----------------------------------------------------------------------------

  private void maybeSendInstallEvent() {
    // A stored 0 means no first launch has been recorded. The timestamp is written before the
    // install event is tracked, so a later start does not track it again unless the preferences
    // are cleared.
    if (state.getLong(K_FIRST, 0) == 0) {
      state.edit().putLong(K_FIRST, System.currentTimeMillis()).apply();
      trackNow("install");
    }
  }

  /**
   * Sends at most one batch per call: up to batchSize events plus up to batchSize diagnostics, all
   * in a single request. On a non-retryable failure the taken entries are dropped.
   */
  private void flush() {
    if (!isEnabled()) return;
    try {
      JSONObject dev = deviceJson;
      // Caches a description built here so later flushes reuse it.
      if (dev == null) { dev = buildDevice(); deviceJson = dev; }
      if (dev == null) return;
      List<String> events = queue.take(cfg.batchSize);
      List<JSONObject> diagEvents = (diag == null) ? new ArrayList<>() : diag.take(cfg.batchSize);
      if (events.isEmpty() && diagEvents.isEmpty()) return;
      Uploader.Result r = uploader.send(dev, events, diagEvents, session.id());
      if (!r.ok) {
        if (r.retryable) {
          queue.requeue(events);
          if (diag != null) diag.requeue(diagEvents);
        }
        // Non-retryable failures are not requeued; warn loudly so a misconfigured app is visible.
        if (!r.retryable) {
          // Logged whether or not debug is on, unlike the dbg calls.
          Log.w(TAG, "ingest rejected: " + r.message + " (app=" + cfg.appId + ")");
          if (diag != null) {
            Diagnostics.event("error", "ingest_rejected", r.message + " app=" + cfg.appId);
          }
        }
        dbg("flush: " + r.message, null);
      }
    } catch (Throwable t) {
      dbg("flush failed", t);
      Log.w(TAG, "flush failed", t);
    }
  }

  private boolean isEnabled() {
    return state.getBoolean("enabled", true);
  }

  /**
   * Any exception while collecting signals discards every field gathered so far and returns an
   * object holding only install_id. Null is returned only if that fallback also fails.
   */
  private JSONObject buildDevice() {
    JSONObject d = new JSONObject();
    try {
      // Identity signals (always collected).
      d.put("install_id", installId);
      d.put("device_key", DeviceSignals.deviceKey(appCtx));
      DeviceSignals.AppSet appSet = DeviceSignals.appSetId(appCtx);
      if (!appSet.id.isEmpty()) {
        d.put("app_set_id", appSet.id);
        d.put("app_set_scope", appSet.scope);
      }

      // Fingerprint signals (only if collectFingerprint).
      if (cfg.collectFingerprint) {
        String[] gl = DeviceSignals.gl();
        if (gl[0] != null && !gl[0].isEmpty()) d.put("gl_chips", gl[0]);
        if (gl[1] != null && !gl[1].isEmpty()) d.put("gl_precision", gl[1]);
        String glVersion = DeviceSignals.glesVersion(appCtx);
        if (!glVersion.isEmpty()) d.put("gl_version", glVersion);
        String sens = DeviceSignals.sensors(appCtx);
        if (!sens.isEmpty()) d.put("sensors", sens);
        String inputs = DeviceSignals.inputs(appCtx);
        if (!inputs.isEmpty()) d.put("inputs", inputs);
        String refresh = DeviceSignals.refresh(appCtx);
        if (!refresh.isEmpty()) d.put("refresh", refresh);
        String fontScale = DeviceSignals.fontScale(appCtx);
        if (!fontScale.isEmpty()) d.put("font_scale", fontScale);
        d.put("brand", DeviceSignals.brand());
        d.put("model", DeviceSignals.model());
        d.put("device", DeviceSignals.device());
        d.put("hardware", DeviceSignals.hardware());
        d.put("abi", DeviceSignals.abi());
        d.put("cores", DeviceSignals.cores());
        d.put("ram_bucket", DeviceSignals.ramBucket(appCtx));
        d.put("screen", DeviceSignals.screen(appCtx));
        d.put("density", DeviceSignals.density(appCtx));
        d.put("locale", DeviceSignals.locale(appCtx));
        // Country code taken from the locale region (e.g. en_US -> "US").
        String loc = DeviceSignals.locale(appCtx);
        // For "en_US", the underscore is at index 2 and the length is 5, at least 2+3, so the
        // country is "US". "en" and "en_" yield no country.
        int us = loc == null ? -1 : loc.indexOf('_');
        if (us >= 0 && loc.length() >= us + 3) {
          d.put("country", loc.substring(us + 1, us + 3).toUpperCase(Locale.US));
        }
        d.put("timezone", DeviceSignals.timezone());
        d.put("carrier", DeviceSignals.carrier(appCtx));
      }
      d.put("os_version", DeviceSignals.osVersion());
      d.put("sdk_int", DeviceSignals.sdkInt());
      d.put("app_version", DeviceSignals.appVersion(appCtx));
      d.put("build", DeviceSignals.buildId());
      d.put("boot_count", DeviceSignals.bootMinutes());
      d.put("install_source", DeviceSignals.installerPackage(appCtx));
      if (!referrer.isEmpty()) d.put("referrer", referrer);
      return d;
    } catch (Throwable t) {
      dbg("buildDevice failed", t);
      // Minimal fallback: identity only.
      try {
        d = new JSONObject();
        d.put("install_id", installId);
        return d;
      } catch (Throwable ignored) {
        return null;
      }
    }
  }

  /**
   * Once a non-empty value is stored, the done flag returns it on every later start. An empty
   * install referrer is not stored, so it is looked up again on the next start.
   */
  private String readReferrerOnce() {
    try {
      if (state.getBoolean(K_REFERRER_DONE, false)) {
        return state.getString(K_REFERRER, "");
      }
      // Manifest meta-data takes precedence over the install referrer.
      String manifest = DeviceSignals.manifestCid(appCtx);
      if (manifest != null && !manifest.isEmpty()) {
        state.edit().putBoolean(K_REFERRER_DONE, true).putString(K_REFERRER, manifest).apply();
        return manifest;
      }
      String result = DeviceSignals.installReferrer(appCtx);
      if (result != null && !result.isEmpty()) {
        state.edit().putBoolean(K_REFERRER_DONE, true).putString(K_REFERRER, result).apply();
      }
      return (result == null) ? "" : result;
    } catch (Throwable t) {
      return "";
    }
  }

  private String ensureInstallId() {
    // The id is generated on first use and then persists until the preferences are cleared.
    String id = state.getString(K_INSTALL, "");
    if (id == null || id.isEmpty()) {
      id = UUID.randomUUID().toString();
      state.edit().putString(K_INSTALL, id).apply();
    }
    return id;
  }

  /**
   * The 64-entry cap counts entries with null values too, so at most 64 entries are examined.
   * Values other than numbers, booleans and strings are stored as String.valueOf. If every value
   * is null, an empty object is returned, and track sends it as an empty props object.
   */
  private static JSONObject toJson(Map<String, ?> props) {
    if (props == null || props.isEmpty()) return null;
    JSONObject o = new JSONObject();
    int count = 0;
    for (Map.Entry<String, ?> e : props.entrySet()) {
      if (count++ >= 64) break; // cap to protect payload size
      try {
        Object v = e.getValue();
        if (v == null) continue;
        if (v instanceof Number || v instanceof Boolean || v instanceof String) {
          o.put(e.getKey(), v);
        } else {
          o.put(e.getKey(), String.valueOf(v));
        }
      } catch (Throwable ignored) {
      }
    }
    return o;
  }

  /**
   * Debug messages go out only when Config.debug is on. With a throwable they are logged at
   * warning level, otherwise at debug level.
   */
  private void dbg(String msg, Throwable t) {
    if (!cfg.debug) return;
    if (t == null) Log.d(TAG, msg); else Log.w(TAG, msg, t);
  }

  /**
   * Counts started activities across the app: the first start marks the foreground and the last
   * stop marks the background. Clamping at zero keeps the count from going negative when stops
   * outnumber starts, such as an activity that started before registration.
   */
  private final class Lifecycle implements Application.ActivityLifecycleCallbacks {
    private int startedCount = 0;

    @Override public void onActivityStarted(Activity activity) {
      if (startedCount == 0) onForeground();
      startedCount++;
    }

    @Override public void onActivityStopped(Activity activity) {
      startedCount--;
      if (startedCount <= 0) {
        startedCount = 0;
        onBackground();
      }
    }

    @Override public void onActivityCreated(Activity a, Bundle b) {}
    @Override public void onActivityResumed(Activity a) {}
    @Override public void onActivityPaused(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
    @Override public void onActivityDestroyed(Activity activity) {}
  }
}
