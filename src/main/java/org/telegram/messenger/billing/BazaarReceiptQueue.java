/*
 * Keeps a persistent queue of store purchase receipts in SharedPreferences and keeps resending
 * them to the server until each one is accepted. Every mutation loads the whole JSON list, edits
 * it and writes it back, so the stored array is the only shared queue state. Enqueueing schedules
 * a delayed flush on the main looper. A flush sends each entry of a snapshot through sendOne,
 * then, on the UI thread, either removes an accepted entry and notifies the consume handler for
 * consumables, or raises its attempt count. Once every reply of a round is in, a non-empty queue
 * doubles the backoff and reschedules, while an empty queue resets it.
 */
package org.telegram.messenger.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AccountInstance;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.utils.BillingUtilities;
import org.telegram.tgnet.TLRPC;

public final class BazaarReceiptQueue {
    /**
     * Immutable record of one queued receipt, so attempts and lastError change only by replacing
     * the entry in the stored list.
     */
    public static class QueuedReceipt {
        public final String key;
        public final int account;
        public final String receiptJson;
        public final String purposeHex;
        public final long createdAt;
        public final int attempts;
        public final String lastError;
        public final boolean consumable;

        QueuedReceipt(String key, int account, String receiptJson, String purposeHex, long createdAt, int attempts, String lastError, boolean consumable) {
            this.key = key;
            this.account = account;
            this.receiptJson = receiptJson;
            this.purposeHex = purposeHex;
            this.createdAt = createdAt;
            this.attempts = attempts;
            this.lastError = lastError;
            this.consumable = consumable;
        }
    }

    private static final String PREFS_NAME = "bazaar_receipt_queue";
    private static final String KEY_ITEMS = "items";
    /**
     * The delay starts at 15 s and doubles after each round that leaves entries queued, capped at
     * 30 minutes: 15 s, 30 s, 60 s and so on, until the seventh doubling (15 s × 128 = 32 min) is
     * clamped to 30 min.
     */
    private static final long BACKOFF_BASE_MS = 15_000L;
    private static final long BACKOFF_MAX_MS = 30 * 60_000L;

    /**
     * Bound to the main looper, so scheduled flushes run on the UI thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set when a flush starts and cleared only after every reply of that round is handled, or at
     * once when the snapshot is empty.
     */
    private static final AtomicBoolean flushing = new AtomicBoolean(false);
    /**
     * Remembered so that a newer schedule can cancel the pending delayed flush before posting its
     * own.
     */
    private static Runnable scheduledFlush;
    private static long currentBackoffMs = BACKOFF_BASE_MS;
    /**
     * Receives the key of each consumable receipt after the server accepts it; while it is null,
     * nothing is notified.
     */
    private static volatile Utilities.Callback<String> consumeHandler;

    public static void setConsumeHandler(Utilities.Callback<String> handler) {
        consumeHandler = handler;
    }

    private BazaarReceiptQueue() {}

    private static SharedPreferences prefs() {
        return ApplicationLoader.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Missing fields fall back to defaults. A parse error is logged and returns whatever entries
     * were read before it, so a corrupt store acts as a partial or empty queue.
     */
    private static List<QueuedReceipt> load() {
        ArrayList<QueuedReceipt> out = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs().getString(KEY_ITEMS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                out.add(new QueuedReceipt(
                        obj.optString("key", ""),
                        obj.optInt("account", 0),
                        obj.optString("receipt", ""),
                        obj.optString("purposeHex", ""),
                        obj.optLong("created", 0L),
                        obj.optInt("attempts", 0),
                        obj.optString("lastError", ""),
                        obj.optBoolean("consumable", false)
                ));
            }
        } catch (Exception e) {
            FileLog.e("BazaarReceiptQueue: failed to load", e);
        }
        return out;
    }

    private static void save(List<QueuedReceipt> receipts) {
        try {
            JSONArray array = new JSONArray();
            for (QueuedReceipt receipt : receipts) {
                JSONObject obj = new JSONObject();
                obj.put("key", receipt.key);
                obj.put("account", receipt.account);
                obj.put("receipt", receipt.receiptJson);
                obj.put("purposeHex", receipt.purposeHex);
                obj.put("created", receipt.createdAt);
                obj.put("attempts", receipt.attempts);
                obj.put("lastError", receipt.lastError == null ? "" : receipt.lastError);
                obj.put("consumable", receipt.consumable);
                array.put(obj);
            }
            // apply() updates the in-memory preferences at once and writes to disk later, so the
            // next load already sees this list.
            prefs().edit().putString(KEY_ITEMS, array.toString()).apply();
        } catch (Exception e) {
            FileLog.e("BazaarReceiptQueue: failed to save", e);
        }
    }

    /**
     * The caller gets its own list, so changing it never touches the store.
     */
    public static synchronized List<QueuedReceipt> snapshot() {
        return new ArrayList<>(load());
    }

    public static synchronized int size() {
        return load().size();
    }

    public static synchronized boolean isEmpty() {
        return load().isEmpty();
    }

    /**
     * Null or empty receipts are ignored. An entry with the same key is replaced in place; it
     * keeps its original createdAt and attempts but takes the new payload, purpose and error.
     * Otherwise a new entry starts with attempts 0 and the current time. Both paths schedule a
     * flush.
     */
    public static synchronized void enqueue(int account, String receiptJson, String purposeHex, String key, String lastError, boolean consumable) {
        if (TextUtils.isEmpty(receiptJson)) {
            return;
        }
        List<QueuedReceipt> existing = load();
        for (int i = 0; i < existing.size(); i++) {
            if (existing.get(i).key.equals(key)) {
                QueuedReceipt prev = existing.get(i);
                existing.set(i, new QueuedReceipt(key, account, receiptJson, purposeHex, prev.createdAt, prev.attempts, lastError, consumable));
                save(existing);
                scheduleFlush();
                return;
            }
        }
        existing.add(new QueuedReceipt(key, account, receiptJson, purposeHex, System.currentTimeMillis(), 0, lastError, consumable));
        save(existing);
        scheduleFlush();
    }

    /**
     * Removes only the first entry with a matching key, and does nothing if no entry matches.
     */
    public static synchronized void remove(String key) {
        List<QueuedReceipt> existing = load();
        for (int i = 0; i < existing.size(); i++) {
            if (existing.get(i).key.equals(key)) {
                existing.remove(i);
                save(existing);
                return;
            }
        }
    }

    /**
     * An empty queue only resets the backoff; otherwise a flush is scheduled at the current
     * backoff delay.
     */
    public static void scheduleAutoFlush() {
        if (isEmpty()) {
            resetBackoff();
            return;
        }
        scheduleFlush();
    }

    private static void scheduleFlush() {
        if (scheduledFlush != null) {
            handler.removeCallbacks(scheduledFlush);
        }
        scheduledFlush = () -> {
            scheduledFlush = null;
            flush(null);
        };
        // An empty queue flushes at once, and that flush just resets the backoff; a non-empty
        // queue waits currentBackoffMs, for example 15 s after the first enqueue.
        long delay = isEmpty() ? 0 : currentBackoffMs;
        handler.postDelayed(scheduledFlush, delay);
    }

    private static void resetBackoff() {
        currentBackoffMs = BACKOFF_BASE_MS;
    }

    private static void bumpBackoff() {
        currentBackoffMs = Math.min(BACKOFF_MAX_MS, currentBackoffMs * 2L);
    }

    public static void flush(Runnable onComplete) {
        // While another flush is running, onComplete runs immediately instead of waiting for that
        // flush.
        if (!flushing.compareAndSet(false, true)) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }
        // Entries enqueued after this point wait for the next round.
        List<QueuedReceipt> snapshot = snapshot();
        if (snapshot.isEmpty()) {
            flushing.set(false);
            resetBackoff();
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }
        // Kept in an array so the lambdas can decrement it. Every decrement runs on the UI thread,
        // so with three receipts the count goes 3, 2, 1, 0 and the completion block runs once.
        final int[] remaining = new int[] { snapshot.size() };
        for (QueuedReceipt receipt : snapshot) {
            sendOne(receipt, success -> AndroidUtilities.runOnUIThread(() -> {
                if (success) {
                    // Removing the entry before notifying the consume handler keeps an accepted
                    // receipt from being sent again.
                    remove(receipt.key);
                    if (receipt.consumable) {
                        Utilities.Callback<String> handlerRef = consumeHandler;
                        if (handlerRef != null) {
                            handlerRef.run(receipt.key);
                        }
                    }
                } else {
                    recordFailure(receipt);
                }
                remaining[0]--;
                // If one of three entries fails, the queue stays non-empty, so the backoff doubles
                // (for example from 15 s to 30 s) and another round is scheduled.
                if (remaining[0] == 0) {
                    flushing.set(false);
                    if (isEmpty()) {
                        resetBackoff();
                    } else {
                        bumpBackoff();
                        scheduleFlush();
                    }
                    if (onComplete != null) {
                        onComplete.run();
                    }
                }
            }));
        }
    }

    /**
     * Keeps the stored lastError and raises only attempts. If the entry was removed in the
     * meantime, nothing is saved.
     */
    private static void recordFailure(QueuedReceipt receipt) {
        List<QueuedReceipt> existing = load();
        for (int i = 0; i < existing.size(); i++) {
            QueuedReceipt prev = existing.get(i);
            if (prev.key.equals(receipt.key)) {
                existing.set(i, new QueuedReceipt(prev.key, prev.account, prev.receiptJson, prev.purposeHex, prev.createdAt, prev.attempts + 1, prev.lastError, prev.consumable));
                save(existing);
                return;
            }
        }
    }

    /**
     * Decodes the purpose from hex and sends an assign-transaction request on the receipt's
     * account. Success is reported only for an Updates reply, which is applied through the
     * account's messages controller before the callback runs.
     */
    private static void sendOne(QueuedReceipt receipt, Utilities.Callback<Boolean> callback) {
        TLRPC.InputStorePaymentPurpose purpose;
        try {
            purpose = BillingUtilities.getPurpose(receipt.purposeHex);
        } catch (Exception e) {
            FileLog.e("BazaarReceiptQueue: dropping " + receipt.key + ", purpose unrecoverable", e);
            remove(receipt.key);
            // Not reported as accepted, so a consumable the server never assigned is not consumed;
            // the entry is already gone, so no failure is recorded either.
            callback.run(false);
            return;
        }
        TLRPC.TL_payments_assignBazaarTransaction req = new TLRPC.TL_payments_assignBazaarTransaction();
        req.receipt = new TLRPC.TL_dataJSON();
        req.receipt.data = receipt.receiptJson;
        req.purpose = purpose;

        final AccountInstance accountInstance = AccountInstance.getInstance(receipt.account);
        accountInstance.getConnectionsManager().sendRequest(req, (response, error) -> {
            // Any other reply counts as a failure, including a response with no error object.
            boolean ok = response instanceof TLRPC.Updates;
            if (ok) {
                accountInstance.getMessagesController().processUpdates((TLRPC.Updates) response, false);
            } else {
                FileLog.e("BazaarReceiptQueue: " + receipt.key + " not accepted: " + (error == null ? "null response" : error.text));
            }
            callback.run(ok);
        }, 66);
    }
}
