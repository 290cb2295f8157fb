/*
 * Gathers device, app and environment facts as plain strings and numbers, each through its own
 * static method, with no state shared between calls. Most methods catch every Throwable and return
 * "" or 0 instead of throwing, so callers can use them in any order without guarding; the
 * NativeSignals pass-throughs near the end have no such catch. The Google Play App Set and Install
 * Referrer libraries are reached only by reflection, so this class still loads and returns empty
 * values when they are absent. The cid helpers read a value declared in the host manifest and
 * normalise it to one "cid:" form.
 */
package io.pelnerio.sdk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

final class DeviceSignals {
    private DeviceSignals() {}

    static String deviceKey(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Null, empty, or the one fixed id value listed here all yield "" so that no key is
            // produced from them.
            if (id == null || id.isEmpty() || "9774d56d682e549c".equals(id)) return "";
            // The raw id never leaves this method; only the Crypto.sha256Hex result of a fixed
            // prefix plus the id is returned.
            return Crypto.sha256Hex("pelnerio/ssaid/" + id);
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Holds an App Set id with its scope text; appSetId fills both with "" when the value cannot
     * be obtained.
     */
    static final class AppSet {
        final String id;
        final String scope;

        AppSet(String id, String scope) {
            this.id = id;
            this.scope = scope;
        }
    }

    static AppSet appSetId(Context context) {
        try {
            Class<?> appSetClass = Class.forName("com.google.android.gms.appset.AppSet");
            // Loading the class by name means a missing App Set library throws
            // ClassNotFoundException, which the catch turns into an empty AppSet.
            Object client = appSetClass.getMethod("getClient", Context.class).invoke(null, context);
            if (client == null) return new AppSet("", "");
            Object task = client.getClass().getMethod("getAppSetIdInfo").invoke(client);
            // Tasks.await is given the task and 800L; a null result, or any exception it throws,
            // yields an empty AppSet.
            Object info = Tasks.await(task, 800L);
            if (info == null) return new AppSet("", "");
            String id = (String) info.getClass().getMethod("getId").invoke(info);
            Object scope = info.getClass().getMethod("getScope").invoke(info);
            // A scope that is not an Integer becomes -1; the mapping below turns 2 into
            // "developer", 1 into "app" and every other value, including -1, into "".
            int scopeValue = scope instanceof Integer ? (Integer) scope : -1;
            String scopeText = scopeValue == 2 ? "developer" : scopeValue == 1 ? "app" : "";
            return new AppSet(id != null ? id : "", scopeText);
        } catch (Throwable t) {
            return new AppSet("", "");
        }
    }

    static String installReferrer(Context context) {
        Object client = null;
        try {
            Class<?> clientClass = Class.forName("com.android.installreferrer.api.InstallReferrerClient");
            Object builder = clientClass.getMethod("newBuilder", Context.class).invoke(null, context);
            client = builder.getClass().getMethod("build").invoke(builder);
            // startConnection answers through an InstallReferrerStateListener. Its setup code is
            // awaited with a 1200 ms bound, and only OK (0) goes on. Any exception from here on
            // yields "".
            Class<?> listenerClass = Class.forName("com.android.installreferrer.api.InstallReferrerStateListener");
            // Capacity one holds the single setup code; offer never blocks, so a second callback
            // is simply dropped.
            BlockingQueue<Object> setup = new ArrayBlockingQueue<>(1);
            Object listener = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[]{listenerClass},
                    (proxy, method, args) -> {
                        if ("onInstallReferrerSetupFinished".equals(method.getName())) setup.offer(args[0]);
                        return null;
                    });
            clientClass.getMethod("startConnection", listenerClass).invoke(client, listener);
            // poll returns null on timeout, and Integer 0 never equals null, so a timeout is
            // handled like a non-OK setup code.
            if (!Integer.valueOf(0).equals(setup.poll(1200L, TimeUnit.MILLISECONDS))) return "";
            Object response = client.getClass().getMethod("getInstallReferrer").invoke(client);
            if (response == null) return "";
            Object value = response.getClass().getMethod("getInstallReferrer").invoke(response);
            return value == null ? "" : value.toString();
        } catch (Throwable t) {
            return "";
        } finally {
            try {
                // Runs on every exit, including the early returns above, and closes the connection
                // whenever a client was built; failures here are ignored so they cannot replace
                // the result.
                if (client != null) client.getClass().getMethod("endConnection").invoke(client);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Each Build getter goes through safe, so a null Build field becomes "".
     */
    static String manufacturer() { return safe(Build.MANUFACTURER); }

    static String brand() { return safe(Build.BRAND); }

    static String model() { return safe(Build.MODEL); }

    static String device() { return safe(Build.DEVICE); }

    static String hardware() { return safe(Build.HARDWARE); }

    static String osVersion() { return safe(Build.VERSION.RELEASE); }

    static int sdkInt() { return Build.VERSION.SDK_INT; }

    static String abi() {
        try {
            String[] abis = Build.SUPPORTED_ABIS;
            // Only the first ABI is reported; an empty or null list gives "".
            return abis != null && abis.length > 0 ? safe(abis[0]) : "";
        } catch (Throwable t) {
            return "";
        }
    }

    static int cores() {
        try {
            return Runtime.getRuntime().availableProcessors();
        } catch (Throwable t) {
            return 0;
        }
    }

    static int ramBucket(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return 0;
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memory);
            // Integer division floors to whole GiB, e.g. 3,900,000,000 bytes / 1,073,741,824 = 3.
            long gb = memory.totalMem / (1024L * 1024L * 1024L);
            // The result is clamped to 0..64, so any device with more than 64 GiB reports 64.
            return (int) Math.max(0L, Math.min(64L, gb));
        } catch (Throwable t) {
            return 0;
        }
    }

    static String screen(Context context) {
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) return "";
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            // The long side comes first whatever the orientation, so a 1080 by 2400 display gives
            // "2400x1080" in portrait and in landscape.
            return Math.max(metrics.widthPixels, metrics.heightPixels) + "x" + Math.min(metrics.widthPixels, metrics.heightPixels);
        } catch (Throwable t) {
            return "";
        }
    }

    static String density(Context context) {
        try {
            return String.valueOf(context.getResources().getDisplayMetrics().densityDpi);
        } catch (Throwable t) {
            return "";
        }
    }

    static String locale(Context context) {
        try {
            Configuration configuration = context.getResources().getConfiguration();
            // From API 24 the first entry of the configuration's locale list wins, since it is the
            // user's top choice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && configuration.getLocales() != null && configuration.getLocales().size() > 0) {
                return safe(configuration.getLocales().get(0).toString());
            }
            // Below API 24, or with an empty locale list, the JVM default locale is used; toString
            // gives forms like "en_US".
            return safe(Locale.getDefault().toString());
        } catch (Throwable t) {
            // A failure reading the configuration falls back to the same default locale instead of
            // returning "" like most methods here.
            return safe(Locale.getDefault().toString());
        }
    }

    static String timezone() {
        try {
            return safe(TimeZone.getDefault().getID());
        } catch (Throwable t) {
            return "";
        }
    }

    static String carrier(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing telephony service gives "", as does a null operator name through safe.
            return manager == null ? "" : safe(manager.getNetworkOperatorName());
        } catch (Throwable t) {
            return "";
        }
    }

    static String appVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Any failure, including a package that cannot be found, yields "" instead of a
            // version name.
            return info.versionName == null ? "" : info.versionName;
        } catch (Throwable t) {
            return "";
        }
    }

    static String buildId() {
        try {
            return safe(Build.ID);
        } catch (Throwable t) {
            return "";
        }
    }

    static long bootMinutes() {
        try {
            // Wall-clock time minus time since boot is the boot moment in epoch milliseconds,
            // divided down to minutes; e.g. 10,000,000 ms now and 4,000,000 ms since boot give
            // 6,000,000 / 60,000 = 100. The result shifts if the wall clock is changed.
            return (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 60000L;
        } catch (Throwable t) {
            return 0L;
        }
    }

    static String[] gl() {
        try {
            return NativeSignals.glResult();
        } catch (Throwable t) {
            // The fallback keeps the two-element shape so callers can index 0 and 1 without
            // checks.
            return new String[]{"", ""};
        }
    }

    /**
     * These five delegate with no catch, so whatever NativeSignals does on error reaches the
     * caller unchanged.
     */
    static String glesVersion(Context c)  { return NativeSignals.glVersion(c); }
    static String sensors(Context c)      { return NativeSignals.sensors(c); }
    static String inputs(Context c)       { return NativeSignals.inputs(c); }
    static String refresh(Context c)      { return NativeSignals.refreshRate(c); }
    static String fontScale(Context c)    { return NativeSignals.fontScale(c); }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    static String installerPackage(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // getInstallSourceInfo needs API 30, so older devices always get "" here rather than a
            // value from another API.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                String v = pm.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
                return v == null ? "" : v;
            }
            return "";
        } catch (Throwable t) {
            return "";
        }
    }

    /** io.pelnerio.cid from the host AndroidManifest <meta-data>, if declared. */
    static String manifestCid(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai == null || ai.metaData == null) return "";
            Object v = ai.metaData.get("io.pelnerio.cid");
            // String.valueOf turns a missing key into the text "null", which normalizeCid rejects;
            // a numeric meta-data value such as 12345 becomes "cid:12345".
            return normalizeCid(String.valueOf(v));
        } catch (Throwable t) {
            return "";
        }
    }

    /** Accepts plain id / cid:id / pelnerio://cid/id; returns cid:id, or "" for empty or unresolved placeholders. */
    static String normalizeCid(String raw) {
        if (raw == null) return "";
        String v = raw.trim();
        if (v.isEmpty() || v.equals("null") || v.startsWith("${") || v.startsWith("$(")) return "";
        if (v.startsWith("cid:")) return v;
        if (v.startsWith("pelnerio://cid/")) return "cid:" + v.substring("pelnerio://cid/".length());
        return "cid:" + v;
    }
}
