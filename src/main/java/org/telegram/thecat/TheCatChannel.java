/*
 * Reads a channel username once from an app asset and caches it, so later calls return without
 * I/O. read() buffers the asset's bytes and sanitize() filters them; any failure leaves the empty
 * string.
 */
package org.telegram.thecat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;

/**
 * Loads the TheCat channel username from the asset thecat_channel.txt.
 * Only [A-Za-z0-9_-] characters are kept, at most 64 of them.
 */
public abstract class TheCatChannel {

    private static String cached;
    private static boolean loaded;

    public static synchronized String read() {
        if (loaded) {
            return cached;
        }
        // Set before reading, so a failed read is never retried and later calls keep returning the
        // empty string.
        loaded = true;
        cached = "";
        try {
            try (InputStream input = ApplicationLoader.applicationContext.getAssets().open("thecat_channel.txt")) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[256];
                int n;
                while ((n = input.read(chunk)) > 0) {
                    buf.write(chunk, 0, n);
                    // Stops after passing 512 bytes; with 256-byte chunks the buffer holds at most
                    // 768 bytes.
                    if (buf.size() > 512) {
                        break;
                    }
                }
                cached = sanitize(buf.toString("UTF-8"));
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
        return cached;
    }

    private static String sanitize(String s) {
        StringBuilder out = new StringBuilder();
        // Skipped characters are not counted, so "@my.cat\n" becomes "mycat".
        for (int i = 0; i < s.length() && out.length() < 64; i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-') {
                out.append(c);
            }
        }
        return out.toString();
    }
}
