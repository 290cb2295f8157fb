/*
 * Keeps CatMedia user state in a single process-wide instance backed by the "cat_media_library"
 * SharedPreferences. Likes and seen titles are loaded once into in-memory sets and written back
 * whole, as comma-joined strings, only when a set changes. Resume positions
 * ("pos:<titleId>:<key>"), quality labels ("q:<key>") and speed are read and written straight from
 * preferences on each call. All writes use apply().
 */
package org.telegram.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.telegram.messenger.ApplicationLoader;

/** CatMedia's user state, persisted in its own preferences (likes, seen, positions, quality, speed). */
public final class CatMediaLibrary {

    /**
     * Created lazily by get() and reused for the rest of the process.
     */
    private static CatMediaLibrary instance;

    private final SharedPreferences prefs;
    /**
     * After construction these sets are the source of truth for reads; preferences are only
     * written to from here.
     */
    private final Set<String> liked;
    private final Set<String> seen;

    public static CatMediaLibrary get() {
        if (instance == null) {
            synchronized (CatMediaLibrary.class) {
                if (instance == null) {
                    instance = new CatMediaLibrary();
                }
            }
        }
        return instance;
    }

    private CatMediaLibrary() {
        // ApplicationLoader.applicationContext must already be set before the first get() call.
        prefs = ApplicationLoader.applicationContext.getSharedPreferences("cat_media_library", Context.MODE_PRIVATE);
        // split drops empty pieces, so a missing key ("") gives an empty set and "a,,b" gives {a,
        // b}.
        liked = new HashSet<>(split(prefs.getString("liked", "")));
        seen = new HashSet<>(split(prefs.getString("seen", "")));
    }

    public boolean isLiked(String titleId) {
        return titleId != null && liked.contains(titleId);
    }

    public boolean setLiked(String titleId, boolean value) {
        if (titleId == null) return false;
        // add and remove report whether the set changed, so liking an already-liked title causes
        // no write. The method returns the requested value, not whether anything changed.
        boolean changed = value ? liked.add(titleId) : liked.remove(titleId);
        if (changed) {
            prefs.edit().putString("liked", join(liked)).apply();
        }
        return value;
    }

    public boolean isSeen(String titleId) {
        return titleId != null && seen.contains(titleId);
    }

    /** Marks a title as seen. */
    public void markSeen(String titleId) {
        if (titleId != null && seen.add(titleId)) {
            prefs.edit().putString("seen", join(seen)).apply();
        }
    }

    /** Removes a title from the seen history. */
    public void clearSeen(String titleId) {
        if (titleId != null && seen.remove(titleId)) {
            prefs.edit().putString("seen", join(seen)).apply();
        }
    }

    // ----- Resume position per episode -----

    /** Returns saved progress 0..1, or -1 when nothing was saved. */
    public float position(String titleId, CatMediaModels.Episode episode) {
        if (titleId == null || episode == null) return -1f;
        // Returns -1 both for null arguments and for an episode with no stored position.
        return prefs.getFloat("pos:" + titleId + ":" + episode.key(), -1f);
    }

    public void savePosition(String titleId, CatMediaModels.Episode episode, float progress, long seconds) {
        if (titleId == null || episode == null) return;
        SharedPreferences.Editor e = prefs.edit();
        // Progress of 0.97 or more counts as finished: the saved position is removed, the episode
        // is set to 1 and the title is marked seen. Values above 0.01 are stored, so 0.5 is saved
        // under the pos key. At 0.01 or below nothing is changed and any earlier saved position
        // stays.
        if (progress >= 0.97f) {
            e.remove("pos:" + titleId + ":" + episode.key());
            episode.progress = 1f;
            markSeen(titleId);
        } else if (progress > 0.01f) {
            e.putFloat("pos:" + titleId + ":" + episode.key(), progress);
            episode.progress = progress;
        }
        e.apply();
    }

    // ----- Remembered quality -----

    public CatMediaModels.Quality quality(CatMediaModels.Episode episode) {
        if (episode == null) return null;
        // Looks up the saved label in the episode's current qualities and returns null if nothing
        // was saved or that label is no longer offered.
        String label = prefs.getString("q:" + episode.key(), null);
        if (label == null) return null;
        for (CatMediaModels.Quality q : episode.qualities) {
            if (q.label.equals(label)) return q;
        }
        return null;
    }

    public void setQuality(CatMediaModels.Episode episode, CatMediaModels.Quality quality) {
        if (episode != null && quality != null) {
            prefs.edit().putString("q:" + episode.key(), quality.label).apply();
        }
    }

    // ----- Playback speed -----

    public float speed() {
        // Returns 1 (normal speed) until a speed has been saved.
        return prefs.getFloat("speed", 1f);
    }

    public void setSpeed(float value) {
        prefs.edit().putFloat("speed", value).apply();
    }

    private static Collection<String> split(String csv) {
        List<String> out = new ArrayList<>();
        if (csv != null && !csv.isEmpty()) {
            for (String s : csv.split(",")) {
                if (!s.isEmpty()) out.add(s);
            }
        }
        return out;
    }

    /**
     * Entries are written in HashSet iteration order, which is unspecified; only membership
     * matters when split reads them back.
     */
    private static String join(Set<String> set) {
        StringBuilder sb = new StringBuilder();
        for (String s : set) {
            if (sb.length() > 0) sb.append(',');
            sb.append(s);
        }
        return sb.toString();
    }
}
