/*
 * Records diagnostic events (errors, generic events, MTProto RPC results, retries, hot loops and
 * crashes) as JSON objects queued in one SharedPreferences string, capped at 200 entries. The
 * public static methods read the singleton and do nothing until get(Context) has created it, and
 * each swallows its own failures so reporting can never throw into the host app. Every entry point
 * funnels into recordNet, which builds the object and hands it to append; append, take, requeue
 * and size each do their read-modify-write of the stored array under one lock. A flusher drains
 * with take and puts failed sends back with requeue, and the crash handler records, flushes
 * synchronously and forces a disk write before passing the crash on.
 */
package io.pelnerio.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Diagnostics {
    public static final String CRASH = "crash";
    public static final String ERROR = "error";
    public static final String SLOW = "slow";
    public static final String RETRY = "retry";
    public static final String NETWORK = "network";
    public static final String LIFECYCLE = "lifecycle";
    public static final String LOOP = "loop";
    public static final String ANR = "anr";
    public static final String MTPROTO = "mtproto";

    private static final String PREFS = "io.pelnerio.diag";
    private static final String KEY_PENDING = "pending";
    /**
     * When full, append drops the oldest entry and requeue drops the newest, so the stored list
     * never exceeds this count.
     */
    private static final int MAX_PENDING = 200;
    /**
     * A tag ticked this many times within LOOP_WINDOW_MS, counted from its first tick, produces
     * one LOOP record.
     */
    private static final int LOOP_THRESHOLD = 20;
    private static final long LOOP_WINDOW_MS = 60_000L;
    /**
     * MTProto calls lasting this long or longer, with a zero code, are recorded as SLOW.
     */
    private static final long SLOW_MS = 5000L;

    private static volatile Diagnostics instance;

    private final Context ctx;
    private final SharedPreferences prefs;
    /**
     * Guards loopWindow and every read-modify-write of the stored queue; Java monitors are
     * reentrant, so tickInternal can call record while holding it.
     */
    private final Object lock = new Object();
    // loop detection: tag -> {count, firstMs, lastMs, unused}
    private final Map<String, long[]> loopWindow = new HashMap<>();

    private Diagnostics(Context context) {
        // Only the application context is kept, so passing an Activity does not hold that Activity
        // alive for the life of the singleton.
        this.ctx = context.getApplicationContext();
        this.prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Double-checked locking on the volatile field; the context is used only by the first
     * successful call, and later calls ignore theirs.
     */
    static Diagnostics get(Context context) {
        Diagnostics d = instance;
        if (d == null) {
            synchronized (Diagnostics.class) {
                d = instance;
                if (d == null) { d = new Diagnostics(context); instance = d; }
            }
        }
        return d;
    }

    // ---------- public API ----------

    /** Report a handled exception. */
    public static void error(String tag, Throwable t) {
        try {
            Diagnostics d = instance;
            if (d == null || t == null) return;
            // A null tag falls back to the exception's class name, and the full stack text goes
            // into the stack field.
            d.record(ERROR, tag == null ? t.getClass().getName() : tag, "error", 1, 0, 0,
                    t.toString(), stackOf(t), null);
        } catch (Throwable ignored) {}
    }

    /** Report a generic diagnostic event. */
    public static void event(String kind, String tag, String message) {
        try {
            Diagnostics d = instance;
            if (d == null) return;
            // kind is stored as given, so any string, not only the constants above, can appear in
            // the record.
            d.record(kind, tag, "warn", 1, 0, 0, message, "", null);
        } catch (Throwable ignored) {}
    }

    /**
     * Report one MTProto RPC completion: a non-zero code is recorded as an error,
     * otherwise calls taking at least SLOW_MS are recorded as slow.
     */
    public static void mtproto(String method, int code, String msg, String rpc, int dc, long ms) {
        try {
            Diagnostics d = instance;
            if (d == null) return;
            if (code != 0) {
                // The name joins the method and message, e.g. method "users.get" with message
                // "FLOOD" and code 420 gives name "users.get FLOOD" and error_code 420; rpc is
                // stored in the network field.
                d.recordNet(MTPROTO, method + " " + safe(msg), "error", 1, ms, ms,
                        safe(msg), "", rpc, dc, code);
            } else if (ms >= SLOW_MS) {
                // A failed call is never also recorded as slow, because the code check comes
                // first.
                d.recordNet(SLOW, method, "warn", 1, ms, ms, "slow request", "", rpc, dc, 0);
            }
        } catch (Throwable ignored) {}
    }

    /** Count one tick of a potentially-hot loop. */
    public static void tick(String tag) {
        try {
            Diagnostics d = instance;
            if (d != null) d.tickInternal(tag);
        } catch (Throwable ignored) {}
    }

    /** Report a retry attempt. */
    public static void retry(String tag, int attempt) {
        try {
            Diagnostics d = instance;
            if (d == null) return;
            Map<String, String> props = new HashMap<>();
            props.put("attempt", String.valueOf(attempt));
            d.record(RETRY, tag, "warn", 1, 0, 0, "retry attempt " + attempt, "", props);
        } catch (Throwable ignored) {}
    }

    static void installCrashHandler() {
        try {
            // The earlier handler is captured before installing, so the crash still reaches it
            // afterwards.
            final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                try {
                    Diagnostics d = instance;
                    if (d != null) {
                        d.record(CRASH, throwable.getClass().getName(), "fatal", 1, 0, 0,
                                throwable.toString(), stackOf(throwable), null);
                        d.flushNow();
                        // The writes above used apply(), which reaches the disk later; commit()
                        // writes them now, before the process can end.
                        d.prefs.edit().commit();
                    }
                } catch (Throwable ignored) {}
                // Called outside the try so the earlier handler runs even if recording or flushing
                // failed.
                if (prev != null) prev.uncaughtException(thread, throwable);
            });
        } catch (Throwable ignored) {}
    }

    // ---------- loop detection ----------

    private void tickInternal(String tag) {
        long now = System.currentTimeMillis();
        synchronized (lock) {
            long[] w = loopWindow.get(tag);
            // The window is measured from the first tick, not the last: a tick more than 60,000 ms
            // after it restarts the count at 1.
            if (w == null || now - w[1] > LOOP_WINDOW_MS) {
                loopWindow.put(tag, new long[]{1, now, now, 0});
                return;
            }
            w[0]++;
            w[2] = now;
            // Equality fires exactly once per window; e.g. 20 ticks over 3,000 ms record "20
            // iterations in 3000ms" with count 20.
            if (w[0] == LOOP_THRESHOLD) {
                long dur = now - w[1];
                record(LOOP, tag, "warn", (int) w[0], dur, dur,
                        w[0] + " iterations in " + dur + "ms", "", null);
                // reset so it can re-fire after another window
                loopWindow.remove(tag);
            }
        }
    }

    // ---------- queue (SharedPreferences JSON array) ----------

    private void record(String kind, String name, String severity, int count,
                        long durationMs, long maxDurationMs, String message, String stack,
                        Map<String, String> props) {
        // Supplies no network, dc 0 and error code 0, which recordNet then leaves out of the
        // object.
        recordNet(kind, name, severity, count, durationMs, maxDurationMs, message, stack,
                null, 0, 0, props);
    }

    private void recordNet(String kind, String name, String severity, int count,
                           long durationMs, long maxDurationMs, String message, String stack,
                           String network, int dc, int errorCode) {
        // Adds no props to the network fields.
        recordNet(kind, name, severity, count, durationMs, maxDurationMs, message, stack,
                network, dc, errorCode, null);
    }

    private void recordNet(String kind, String name, String severity, int count,
                           long durationMs, long maxDurationMs, String message, String stack,
                           String network, int dc, int errorCode, Map<String, String> props) {
        try {
            JSONObject o = new JSONObject();
            o.put("kind", kind);
            // Name, message and stack are cut to 200, 2,000 and 8,000 characters so one record
            // cannot grow the stored string without bound.
            o.put("name", truncate(name, 200));
            o.put("severity", severity);
            o.put("ts", System.currentTimeMillis());
            o.put("count", count);
            // Zero or negative durations, empty strings, dc 0 and error code 0 are omitted rather
            // than written as zero values.
            if (durationMs > 0) o.put("duration_ms", durationMs);
            if (maxDurationMs > 0) o.put("max_duration_ms", maxDurationMs);
            if (message != null && !message.isEmpty()) o.put("message", truncate(message, 2000));
            if (stack != null && !stack.isEmpty()) o.put("stack", truncate(stack, 8000));
            if (network != null && !network.isEmpty()) o.put("network", network);
            if (dc > 0) o.put("dc", dc);
            if (errorCode != 0) o.put("error_code", errorCode);
            if (props != null && !props.isEmpty()) {
                JSONObject p = new JSONObject();
                for (Map.Entry<String, String> e : props.entrySet()) p.put(e.getKey(), e.getValue());
                o.put("props", p);
            }
            append(o);
        } catch (Throwable ignored) {}
    }

    private void append(JSONObject o) {
        synchronized (lock) {
            List<String> all = readAll();
            // At 200 stored, the newest 199 are kept and the new one added, so the oldest entry is
            // the one dropped.
            if (all.size() >= MAX_PENDING) {
                all = new ArrayList<>(all.subList(all.size() - (MAX_PENDING - 1), all.size()));
            }
            all.add(o.toString());
            writeAll(all);
        }
    }

    /** Drain up to n pending diagnostics for the flusher. */
    List<JSONObject> take(int n) {
        synchronized (lock) {
            List<String> all = readAll();
            if (all.isEmpty()) return new ArrayList<>();
            int take = Math.min(n, all.size());
            List<String> head = new ArrayList<>(all.subList(0, take));
            // The remainder is written back before the head is parsed, so taken items leave
            // storage even if the send later fails; requeue must be called to restore them.
            writeAll(new ArrayList<>(all.subList(take, all.size())));
            List<JSONObject> out = new ArrayList<>(head.size());
            for (String s : head) {
                // An entry that does not parse is dropped silently, so the returned list can be
                // shorter than n.
                try { out.add(new JSONObject(s)); } catch (Throwable ignored) {}
            }
            return out;
        }
    }

    int size() {
        synchronized (lock) { return readAll().size(); }
    }

    /** Re-queue diagnostics whose send failed (kept in original order at the head). */
    void requeue(List<JSONObject> items) {
        if (items == null || items.isEmpty()) return;
        synchronized (lock) {
            List<String> all = readAll();
            List<String> merged = new ArrayList<>(items.size() + all.size());
            for (JSONObject o : items) merged.add(o.toString());
            merged.addAll(all);
            // Returned items go in front of stored ones, so trimming to 200 drops the newest
            // stored entries; e.g. 50 returned plus 180 stored keep the first 200 and lose the
            // last 30.
            if (merged.size() > MAX_PENDING) merged = new ArrayList<>(merged.subList(0, MAX_PENDING));
            writeAll(merged);
        }
    }

    /** Flush synchronously (used from the crash handler). */
    void flushNow() {
        try {
            // Does nothing when Pelnerio.get() returns null.
            Pelnerio c = Pelnerio.get();
            if (c != null) c.flushDiagnosticsBlocking();
        } catch (Throwable ignored) {}
    }

    private List<String> readAll() {
        String stored = prefs.getString(KEY_PENDING, "");
        List<String> out = new ArrayList<>();
        if (stored == null || stored.isEmpty()) return out;
        try {
            // Malformed stored text gives an empty list, and the next writeAll overwrites it.
            JSONArray a = new JSONArray(stored);
            for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        } catch (Throwable ignored) {}
        return out;
    }

    private void writeAll(List<String> all) {
        try {
            JSONArray a = new JSONArray();
            for (String s : all) a.put(s);
            // apply() returns before the disk write, which is why the crash handler calls commit()
            // afterwards.
            prefs.edit().putString(KEY_PENDING, a.toString()).apply();
        } catch (Throwable ignored) {}
    }

    // ---------- helpers ----------

    private static String stackOf(Throwable t) {
        try {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            return sw.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    private static String safe(String s) { return s == null ? "" : s; }

    private static String truncate(String s, int max) {
        // Cuts by char count, so the kept prefix is exactly max UTF-16 units long.
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max);
    }
}
