/*
 * Shows a debug screen listing the receipts held in BazaarReceiptQueue and the purchases the
 * Bazaar store reports, as one scrolling list of text rows. rebuild snapshots the queue and
 * flattens both sources into rows, with string markers standing for headers, empty states, the
 * error and the resend button; the adapter picks a view type from each row's class or marker. The
 * store query answers asynchronously, and both its success and failure handlers post to the UI
 * thread before updating storePurchases or storeError and calling rebuild again. Tapping a queued
 * receipt removes it, while long-pressing it or tapping the resend row calls
 * BazaarReceiptQueue.flush and rebuilds when flush reports back.
 */
package org.telegram.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.thecat.messenger.R;

import ir.cafebazaar.poolakey.callback.PurchaseQueryCallback;
import ir.cafebazaar.poolakey.entity.PurchaseInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.billing.BazaarBillingBridge;
import org.telegram.messenger.billing.BazaarReceiptQueue;
import org.telegram.messenger.billing.StoreBilling;
import org.telegram.messenger.billing.StoreBillingBridge;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;

public class BazaarPendingPurchasesFragment extends BaseFragment {

    private ListAdapter adapter;
    private RecyclerListView listView;

    // Mix of section marker strings, queued receipts and store purchases, in display order.
    private final List rows = new ArrayList();
    /**
     * Copy of the queue snapshot from the last rebuild; the queue header counts this list, so the
     * count always matches the receipt rows on screen.
     */
    private final List queued = new ArrayList();
    /**
     * Filled only by the store query's success handler; if billing is not the Bazaar bridge it
     * stays empty and the store_empty row is shown.
     */
    final List storePurchases = new ArrayList();
    /**
     * Non-null means the last store query failed; a later successful query resets it to null.
     */
    String storeError;
    /**
     * Locale.US keeps the digits ASCII whatever the device locale; formatTime is only reached from
     * binding, so this shared formatter is used from the UI thread alone.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    @Override
    public boolean onFragmentCreate() {
        // Rows are built before the view exists, and adapter is still null, so nothing is
        // notified; the store section reads store_empty until the query answers.
        rebuild();
        loadStorePurchases();
        return true;
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle("Pending purchases");
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        fragmentView = frameLayout;

        listView = new RecyclerListView(context);
        listView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter is assigned here, so earlier rebuild calls skip notifyDataSetChanged.
        listView.setAdapter(adapter = new ListAdapter(context));
        listView.setVerticalScrollBarEnabled(false);
        frameLayout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        return fragmentView;
    }

    /**
     * Example: two queued receipts, no store data and no error give six rows: queue_header,
     * receipt, receipt, resend_all, store_header, store_empty.
     */
    void rebuild() {
        queued.clear();
        queued.addAll(BazaarReceiptQueue.snapshot());

        rows.clear();
        rows.add("queue_header");
        if (queued.isEmpty()) {
            rows.add("queue_empty");
        } else {
            rows.addAll(queued);
            rows.add("resend_all");
        }
        rows.add("store_header");
        // The error is tested first because storePurchases is not cleared on failure, so a failed
        // query never shows purchases left from an earlier success.
        if (storeError != null) {
            rows.add("store_error");
        } else if (storePurchases.isEmpty()) {
            rows.add("store_empty");
        } else {
            rows.addAll(storePurchases);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void loadStorePurchases() {
        StoreBillingBridge billing = StoreBilling.get();
        // Only the Bazaar bridge exposes the payment object queried below; for any other billing
        // bridge the method returns and the store section keeps its empty state.
        if (!(billing instanceof BazaarBillingBridge)) {
            return;
        }
        ((BazaarBillingBridge) billing).getPaymentForDebug().getSubscribedProducts(
                new Function1<PurchaseQueryCallback, Unit>() {
                    @Override
                    public Unit invoke(PurchaseQueryCallback callback) {
                        callback.querySucceed(new Function1<List, Unit>() {
                            @Override
                            public Unit invoke(List list) {
                                // Posting to the UI thread keeps every change to storePurchases,
                                // rows and the adapter on one thread, whichever thread the store
                                // answers on.
                                AndroidUtilities.runOnUIThread(() -> {
                                    storeError = null;
                                    storePurchases.clear();
                                    // A null list is treated as no purchases, which produces the
                                    // store_empty row.
                                    if (list != null) {
                                        storePurchases.addAll(list);
                                    }
                                    rebuild();
                                });
                                return Unit.INSTANCE;
                            }
                        });
                        callback.queryFailed(new Function1<Throwable, Unit>() {
                            @Override
                            public Unit invoke(Throwable throwable) {
                                FileLog.e("BazaarPending: store query failed", throwable);
                                AndroidUtilities.runOnUIThread(() -> {
                                    // Falls back to fixed text when the exception carries no
                                    // message, so the error row never reads "null".
                                    storeError = throwable.getMessage() != null ? throwable.getMessage() : "Bazaar store query failed.";
                                    rebuild();
                                });
                                return Unit.INSTANCE;
                            }
                        });
                        return Unit.INSTANCE;
                    }
                });
    }

    private void resendAll() {
        // rebuild is wrapped in runOnUIThread so it runs on the UI thread whichever thread flush
        // invokes its completion callback from.
        BazaarReceiptQueue.flush(() -> AndroidUtilities.runOnUIThread(this::rebuild));
    }

    private void drop(BazaarReceiptQueue.QueuedReceipt item) {
        // Removal is by key; rebuild then takes a fresh snapshot, so the row disappears and the
        // header count drops by one.
        BazaarReceiptQueue.remove(item.key);
        rebuild();
    }

    private String formatTime(long stamp) {
        // A zero or negative timestamp renders as blank text instead of a 1970 date.
        if (stamp <= 0L) {
            return "";
        }
        return timeFormat.format(new Date(stamp));
    }

    private class ListAdapter extends RecyclerView.Adapter {

        private final Context context;

        ListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is a queued receipt, 2 a store purchase, 3 the resend button, and 0 every
            // other string marker: headers, empty notices and the error row.
            Object item = rows.get(position);
            if (item instanceof BazaarReceiptQueue.QueuedReceipt) {
                return 1;
            }
            if (item instanceof PurchaseInfo) {
                return 2;
            }
            if ("resend_all".equals(item)) {
                return 3;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 0 uses small grey text with extra top padding, so headers and notices share one
            // style.
            switch (viewType) {
                case 1: {
                    TextView view = new TextView(context);
                    view.setTextSize(14);
                    view.setGravity(Gravity.TOP | Gravity.START);
                    view.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(12), AndroidUtilities.dp(16), AndroidUtilities.dp(12));
                    return new Holder(view);
                }
                case 2: {
                    TextView view = new TextView(context);
                    view.setTextSize(14);
                    view.setGravity(Gravity.TOP | Gravity.START);
                    view.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(12), AndroidUtilities.dp(16), AndroidUtilities.dp(12));
                    return new Holder(view);
                }
                case 3: {
                    TextView view = new TextView(context);
                    view.setTextSize(15);
                    view.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText));
                    view.setGravity(Gravity.CENTER);
                    view.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(14), AndroidUtilities.dp(16), AndroidUtilities.dp(14));
                    return new Holder(view);
                }
                default: {
                    TextView view = new TextView(context);
                    view.setTextSize(13);
                    view.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
                    view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    view.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(18), AndroidUtilities.dp(16), AndroidUtilities.dp(6));
                    return new Holder(view);
                }
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Object item = rows.get(position);
            TextView view = (TextView) holder.itemView;
            if (item instanceof BazaarReceiptQueue.QueuedReceipt) {
                BazaarReceiptQueue.QueuedReceipt queuedReceipt = (BazaarReceiptQueue.QueuedReceipt) item;
                // The key, time, retries and last error go through escape before replaceTags, so
                // characters such as < in those values are shown literally; only the fixed heading
                // is left unescaped.
                view.setText(AndroidUtilities.replaceTags(
                        "Queued receipt\n" +
                        escape("key: " + queuedReceipt.key +
                                "\ntime: " + formatTime(queuedReceipt.createdAt) +
                                "\nretries: " + queuedReceipt.attempts + "\n" +
                                (TextUtils.isEmpty(queuedReceipt.lastError) ? "" : "last error: " + queuedReceipt.lastError))
                ));
                view.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
                // Tap drops only this receipt, while long-press resends the whole queue, not just
                // this item.
                view.setOnClickListener(v -> drop(queuedReceipt));
                view.setOnLongClickListener(v -> {
                    resendAll();
                    return true;
                });
            } else if (item instanceof PurchaseInfo) {
                PurchaseInfo purchase = (PurchaseInfo) item;
                view.setText(AndroidUtilities.replaceTags(escape(
                        "product: " + purchase.getProductId() +
                                "\norderId: " + purchase.getOrderId() +
                                "\nstate: " + purchase.getPurchaseState() +
                                "\ntime: " + formatTime(purchase.getPurchaseTime())
                )));
                view.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
                view.setOnClickListener(null);
            } else if ("resend_all".equals(item)) {
                // The blue colour and centring for this row come from onCreateViewHolder for type
                // 3.
                view.setText("Resend all queued");
                view.setOnClickListener(v -> resendAll());
            } else if ("queue_header".equals(item)) {
                // Uses queued, the snapshot from the same rebuild that produced these rows.
                view.setText("Waiting for server (" + queued.size() + ")");
            } else if ("store_header".equals(item)) {
                view.setText("Bazaar store record");
            } else if ("queue_empty".equals(item)) {
                view.setText("Nothing waiting. All purchases are confirmed.");
            } else if ("store_empty".equals(item)) {
                view.setText("Bazaar reports no active purchases.");
            } else if ("store_error".equals(item)) {
                // storeError is non-null here because rebuild adds store_error only in that case.
                view.setText("Store query error: " + storeError);
            }
        }

        /**
         * Null becomes an empty string. Example: "a<b&c" first becomes "a<b&amp;c", then
         * "a&lt;b&amp;c".
         */
        private String escape(String text) {
            if (text == null) {
                return "";
            }
            // "&" must be replaced first, or the "&" in "&lt;" and "&gt;" would turn into
            // "&amp;lt;".
            String escaped = text.replace("&", "&amp;");
            escaped = escaped.replace("<", "&lt;");
            escaped = escaped.replace(">", "&gt;");
            return escaped;
        }

        /**
         * Plain holder; binding casts itemView to TextView, which holds because every view type
         * creates a TextView.
         */
        class Holder extends RecyclerView.ViewHolder {
            Holder(View itemView) {
                super(itemView);
            }
        }
    }
}
