// Stand-in for the gomobile-bound CatNet library: loads the small JNI library (stubs/catnet) that
// backs Client's native methods, and resolves from a server-list file instead of the CatNet network.
// List file, cacheDir/fileName: {"servers":["127.0.0.1:40123"],"payment_mode":"bazaar","payments_enabled":true}
package org.telegram.thecat.catnet.mobile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Mobile {

    /** Where the client keeps the list it has read; dropping it makes the client read the list again. */
    private static final String CACHE_FILE = "catnet-servers-v2.json.cache";

    private static final Map<Integer, String[]> clients = new HashMap<>();
    private static int lastRefnum;

    static {
        // The library path is set by the build (surefire's catnet.library); else java.library.path.
        String path = System.getProperty("catnet.library");
        try {
            if (path == null) {
                System.loadLibrary("catnet");
            } else {
                System.load(path);
            }
        } catch (UnsatisfiedLinkError e) {
            // Another class loader (a second Robolectric sandbox) holds the library: load a copy.
            if (path == null || e.getMessage() == null || !e.getMessage().contains("another classloader")) {
                throw e;
            }
            try {
                File copy = File.createTempFile("libcatnet", ".so");
                copy.deleteOnExit();
                Files.copy(new File(path).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.load(copy.getAbsolutePath());
            } catch (IOException io) {
                throw e;
            }
        }
    }

    private Mobile() {}

    /** Loads this class, and so the native library, once. */
    public static void touch() {}

    /**
     * A client that resolves from the server list cacheDir/fileName. seedList is comma-separated
     * host:port entries, answered when there is no list. timeoutMs is unused: nothing is contacted.
     */
    public static Client newForFile(String cacheDir, String seedList, long timeoutMs, String fileName) {
        int refnum;
        synchronized (clients) {
            refnum = ++lastRefnum;
            clients.put(refnum, new String[] {cacheDir, seedList, fileName});
        }
        return new Client(refnum);
    }

    // Called back by the native methods of Client, with the client's refnum.

    static String firstAddr(int refnum, long appID) throws JSONException {
        JSONObject list = serverList(refnum);
        JSONArray servers = list != null ? list.optJSONArray("servers") : null;
        if (servers != null && servers.length() > 0) {
            return servers.getString(0);
        }
        return client(refnum)[1].split(",")[0].trim();
    }

    static String paymentMode(int refnum) throws JSONException {
        JSONObject list = serverList(refnum);
        return list != null ? list.optString("payment_mode", "") : "";
    }

    static boolean paymentsEnabled(int refnum, String mode) throws JSONException {
        JSONObject list = serverList(refnum);
        return list != null && list.optBoolean("payments_enabled")
                && mode != null && !mode.isEmpty() && mode.equals(list.optString("payment_mode"));
    }

    private static String[] client(int refnum) {
        synchronized (clients) {
            String[] client = clients.get(refnum);
            if (client == null) {
                throw new IllegalStateException("unknown CatNet client " + refnum);
            }
            return client;
        }
    }

    /** The cached list, else the list file (then cached); null with neither or no cache dir. */
    private static JSONObject serverList(int refnum) throws JSONException {
        String[] client = client(refnum);
        if (client[0] == null || client[0].isEmpty()) {
            return null;
        }
        File cache = new File(client[0], CACHE_FILE);
        File list = new File(client[0], client[2]);
        try {
            if (cache.exists()) {
                return new JSONObject(Files.readString(cache.toPath(), StandardCharsets.UTF_8));
            }
            if (!list.exists()) {
                return null;
            }
            String text = Files.readString(list.toPath(), StandardCharsets.UTF_8);
            JSONObject parsed = new JSONObject(text);
            Files.writeString(cache.toPath(), text, StandardCharsets.UTF_8);
            return parsed;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
