/*
 * Keeps a persistent FIFO queue of serialised event JSON strings in SharedPreferences, capped at
 * 1,000 entries. add appends and drops the oldest when full, take removes entries from the head,
 * and requeue puts failed ones back in front. Every operation reads the whole stored array,
 * changes it and writes it back under one lock, with a synchronous commit.
 */
package io.pelnerio.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class EventQueue {
    private static final String PREFS = "io.pelnerio.queue";
    private static final String KEY = "events";
    private static final int MAX_EVENTS = 1000;

    private final SharedPreferences prefs;
    private final Object lock = new Object();

    EventQueue(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    boolean add(JSONObject event) {
        synchronized (lock) {
            List<String> all = readAll();
            boolean dropped = false;
            // At 1,000 stored, the newest 999 are kept before the new event is added, so the
            // oldest is lost.
            if (all.size() >= MAX_EVENTS) {
                all = new ArrayList<>(all.subList(all.size() - MAX_EVENTS + 1, all.size()));
                dropped = true;
            }
            all.add(event.toString());
            writeAll(all);
            // false tells the caller an older event was discarded to make room.
            return !dropped;
        }
    }

    int size() {
        synchronized (lock) {
            return readAll().size();
        }
    }

    List<String> take(int count) {
        synchronized (lock) {
            List<String> all = readAll();
            if (all.isEmpty()) return new ArrayList<>();
            int take = Math.min(count, all.size());
            List<String> head = new ArrayList<>(all.subList(0, take));
            List<String> rest = new ArrayList<>(all.subList(take, all.size()));
            // Removed entries are gone from storage on return; a caller whose send fails must
            // requeue them.
            writeAll(rest);
            return head;
        }
    }

    void requeue(List<String> events) {
        if (events == null || events.isEmpty()) return;
        synchronized (lock) {
            List<String> all = new ArrayList<>(events);
            all.addAll(readAll());
            // Requeued events stay in front, so any overflow trims the newest stored events
            // instead.
            if (all.size() > MAX_EVENTS) all = new ArrayList<>(all.subList(0, MAX_EVENTS));
            writeAll(all);
        }
    }

    void clear() {
        synchronized (lock) {
            writeAll(new ArrayList<>());
        }
    }

    private List<String> readAll() {
        List<String> out = new ArrayList<>();
        String raw = prefs.getString(KEY, "");
        if (raw == null || raw.isEmpty()) return out;
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) out.add(array.getString(i));
        } catch (Throwable t) {
            // Unparsable stored text is removed so later calls start clean; events parsed before
            // the failure are still returned.
            prefs.edit().remove(KEY).apply();
        }
        return out;
    }

    private void writeAll(List<String> all) {
        JSONArray array = new JSONArray();
        for (String event : all) array.put(event);
        // commit() finishes the disk write before returning, so each change is stored by the time
        // the method ends.
        prefs.edit().putString(KEY, array.toString()).commit();
    }
}
