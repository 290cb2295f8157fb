package org.telegram.messenger.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.telegram.messenger.billing.BazaarBillingTest.activity;
import static org.telegram.messenger.billing.BazaarBillingTest.await;
import static org.telegram.messenger.billing.BazaarBillingTest.pay;
import static org.telegram.messenger.billing.BazaarBillingTest.purpose;
import static org.telegram.messenger.billing.BazaarBillingTest.receipt;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.TestApplication;
import org.telegram.messenger.utils.BillingUtilities;
import org.telegram.ui.BazaarPendingPurchasesFragment;

/** The pending-purchases screen in the started app, resending against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BazaarPendingPurchasesTest {

    /**
     * Reuses BazaarBillingTest's setup and callback through an instance, so the outcomes list is
     * fresh per test while the activity is the shared static one.
     */
    final BazaarBillingTest app = new BazaarBillingTest();
    final String hex = BillingUtilities.savePurpose(purpose());

    @Before
    public void startApp() throws Exception {
        app.startApp();
    }

    /** The screen's rows, as its list binds them. */
    static List<TextView> rows() {
        // Rows are rebuilt on every call by creating and binding a holder per adapter position, so
        // the text reflects current adapter data without a layout pass. The cast requires every
        // item view to be a TextView.
        RecyclerView list = find(activity.findViewById(android.R.id.content));
        List<TextView> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(holder, i);
            rows.add((TextView) holder.itemView);
        }
        return rows;
    }

    /**
     * Depth-first search for the first RecyclerView under a view. It returns null when none
     * exists, and a non-group view ends the loop at once.
     */
    static RecyclerView find(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static String print(String title) {
        StringBuilder text = new StringBuilder(title);
        for (TextView row : rows()) {
            // Indents each row's inner lines under "|   ", so assertions can match field lines
            // such as "key: malformed\n|   time: ".
            text.append("\n| ").append(row.getText().toString().trim().replace("\n", "\n|   "));
        }
        System.out.println(text);
        return text.toString();
    }

    @Test
    public void screenListsDropsAndResendsQueuedReceipts() throws Exception {
        BazaarBillingTest.installBazaar();
        String token = "tok-" + System.nanoTime();
        // Even with a null option a purchase is started. The store record checked at the end shows
        // it went out as the monthly product.
        ApplicationLoader.applicationLoaderInstance.getStoreBillingBridge().purchasePremiumSubscription(activity, 0, null, null, false, app.callback);
        pay("sub-" + token);
        await(() -> app.outcomes.size() == 1);
        // Three receipts are queued: one to drop by clicking its row, one the server can accept,
        // and "{}" under key "malformed", which stays after resending.
        BazaarReceiptQueue.enqueue(0, receipt("drop-" + token), hex, "drop-" + token, "CONNECTION_LOST", true);
        BazaarReceiptQueue.enqueue(0, receipt(token), hex, token, "REQUEST_TIMEOUT", false);
        BazaarReceiptQueue.enqueue(0, "{}", hex, "malformed", "RECEIPT_INVALID", false);
        activity.presentFragment(new BazaarPendingPurchasesFragment(), false);
        // An always-true condition just idles the looper once, so the fragment is shown before the
        // rows are read.
        await(() -> true);
        assertTrue(print("Before:").contains("Waiting for server (3)"));
        for (TextView row : rows()) {
            if (row.getText().toString().contains("key: drop-")) {
                row.performClick();
            }
        }
        // Row 0 is the header, and its count follows the queue size.
        assertEquals("Waiting for server (2)", rows().get(0).getText().toString());
        assertEquals(2, BazaarReceiptQueue.size());
        for (TextView row : rows()) {
            if (row.getText().toString().equals("Resend all queued")) {
                row.performClick();
            }
        }
        // Waits for the header count to reach one, which means the accepted receipt has left the
        // queue.
        await(() -> rows().get(0).getText().toString().equals("Waiting for server (1)"));
        String after = print("After \"Resend all queued\":");
        assertTrue(after.contains("key: malformed\n|   time: "));
        assertTrue(after.contains("retries: 1"));
        // The subscription paid at the start appears as a store record with its product and the
        // "order-" orderId that pay set.
        assertTrue(after.contains("Bazaar store record\n| product: thecat_premium_monthly\n|   orderId: order-sub-" + token));
        assertTrue(TestApplication.server.assignedTokens().contains(token));
    }
}
