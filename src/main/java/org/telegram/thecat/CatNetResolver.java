package org.telegram.thecat;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.thecat.catnet.mobile.Client;
import org.telegram.thecat.catnet.mobile.Mobile;

/**
 * Runs the CatNet resolver off the critical path and caches the resolved
 * primary host:port. Errors are logged and swallowed.
 */
public final class CatNetResolver {

    /**
     * The field is volatile so getInstance's double-checked locking never hands another thread an
     * instance that is only partly constructed.
     */
    private static volatile CatNetResolver instance;
    /** Minimum gap between resolve attempts. */
    private static final long MIN_REFRESH_INTERVAL_MS = 15_000L;

    private String resolvedHost;
    private int resolvedPort;
    private boolean started;
    private boolean running;
    private long lastAttemptAt;
    private Client client;

    public static CatNetResolver getInstance() {
        if (instance == null) {
            synchronized (CatNetResolver.class) {
                if (instance == null) {
                    instance = new CatNetResolver();
                }
            }
        }
        return instance;
    }

    private CatNetResolver() {}

    /** Non-null once resolution has produced a valid host:port. */
    public synchronized String getResolvedHost() {
        return resolvedHost;
    }

    public synchronized int getResolvedPort() {
        return resolvedPort;
    }

    public boolean hasResolved() {
        return getResolvedHost() != null;
    }

    /**
     * Payment mode reported by the resolver client.
     * Returns null when no client exists yet or the call fails.
     */
    public synchronized String paymentMode() {
        if (client == null) {
            return null;
        }
        try {
            return client.paymentMode();
        } catch (Throwable e) {
            FileLog.e(e);
            return null;
        }
    }

    /**
     * Whether the resolver client reports payments enabled for the given mode.
     * Returns null when no client exists yet or the call fails.
     */
    public synchronized Boolean paymentsEnabled(String mode) {
        if (client == null) {
            return null;
        }
        try {
            return client.paymentsEnabled(mode);
        } catch (Throwable e) {
            FileLog.e(e);
            return null;
        }
    }

    /**
     * Kick off the resolver in a background thread if not already started.
     * Safe to call multiple times from anywhere on the UI / startup path.
     */
    public void start(String fallbackHost, int fallbackPort, Runnable onResolved) {
        // The started flag is set before the throttle check below. If that check refuses, start
        // never tries again, and later attempts go only through refresh.
        synchronized (this) {
            if (started) {
                return;
            }
            started = true;
        }
        if (!reserveAttempt()) {
            return;
        }
        runResolve(fallbackHost, fallbackPort, onResolved, false);
    }

    /**
     * Re-run resolution after dropping the cached server list, updating the in-memory
     * host/port. Throttled to {@link #MIN_REFRESH_INTERVAL_MS}.
     * Call from the UI thread or background.
     */
    public void refresh(String fallbackHost, int fallbackPort, Runnable onResolved) {
        if (!reserveAttempt()) {
            FileLog.d("CatNetResolver: refresh skipped (throttled or already running)");
            return;
        }
        runResolve(fallbackHost, fallbackPort, onResolved, true);
    }

    /**
     * At most one resolve runs at a time, and attempts are spaced at least 15 s apart. For
     * example, an attempt at 100000 ms blocks a new one at 110000 ms but allows one at 115000 ms.
     * A lastAttemptAt of 0 means there has been no attempt yet. elapsedRealtime is monotonic, so
     * wall-clock changes do not affect the throttle.
     */
    private synchronized boolean reserveAttempt() {
        if (running) {
            return false;
        }
        long now = SystemClock.elapsedRealtime();
        if (lastAttemptAt != 0 && (now - lastAttemptAt) < MIN_REFRESH_INTERVAL_MS) {
            return false;
        }
        running = true;
        lastAttemptAt = now;
        return true;
    }

    private void runResolve(final String fallbackHost, final int fallbackPort, final Runnable onResolved, final boolean forceRefresh) {
        final Context ctx = ApplicationLoader.applicationContext;
        final String seedList = fallbackHost + ":" + fallbackPort;
        new Thread(() -> {
            try {
                if (forceRefresh && ctx != null) {
                    // Drop the cached server list before resolving again.
                    File cacheFile = new File(ctx.getCacheDir(), "catnet-servers-v2.json.cache");
                    if (cacheFile.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        cacheFile.delete();
                    }
                }
                // Without a context the client gets an empty cache directory.
                String cacheDir = ctx != null ? ctx.getCacheDir().getAbsolutePath() : "";
                Client localClient;
                // The client is created once and reused by every later run. Only creation is
                // locked; firstAddr runs outside the lock, so the getters and the payment queries
                // are not held up by it.
                synchronized (CatNetResolver.this) {
                    if (client == null) {
                        client = Mobile.newForFile(
                                cacheDir,
                                seedList,
                                12_000L,
                                "servers-v2.json");
                    }
                    localClient = client;
                }
                String addr = localClient.firstAddr(12_000L);
                String host = null;
                int port = 0;
                if (addr != null) {
                    int i = addr.lastIndexOf(':');
                    if (i > 0 && i < addr.length() - 1) {
                        try {
                            port = Integer.parseInt(addr.substring(i + 1));
                            if (port > 0 && port <= 65535) {
                                host = addr.substring(0, i);
                            }
                        } catch (NumberFormatException ignored) {}
                    }
                }
                boolean changed = false;
                if (host != null) {
                    synchronized (CatNetResolver.this) {
                        // The callback fires only when host or port actually differ. It runs on
                        // this background thread, not the UI thread.
                        if (!host.equals(resolvedHost) || port != resolvedPort) {
                            changed = true;
                        }
                        resolvedHost = host;
                        resolvedPort = port;
                    }
                }
                if (changed && onResolved != null) {
                    onResolved.run();
                }
            } catch (Throwable e) {
                FileLog.e(e);
            } finally {
                // running is cleared in finally, so a failed or throwing attempt still frees the
                // next one.
                synchronized (CatNetResolver.this) {
                    running = false;
                }
            }
        }, "CatNetResolver").start();
    }
}
