package org.telegram.messenger.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.telegram.messenger.billing.BazaarBillingTest.activity;
import static org.telegram.messenger.billing.BazaarBillingTest.await;
import static org.telegram.messenger.billing.BazaarBillingTest.consume;
import static org.telegram.messenger.billing.BazaarBillingTest.pay;
import static org.telegram.messenger.billing.BazaarBillingTest.purpose;
import static org.telegram.messenger.billing.BazaarBillingTest.receipt;

import java.util.List;

import ir.cafebazaar.poolakey.request.PurchaseRequest;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.TestApplication;
import org.telegram.messenger.utils.BillingUtilities;

/** The receipt queue flushed against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BazaarReceiptQueueTest {

    final BazaarBillingTest app = new BazaarBillingTest();
    final String hex = BillingUtilities.savePurpose(purpose());

    @Before
    public void startApp() throws Exception {
        app.startApp();
    }

    @Test
    public void flushAssignsRefusesAndDrops() throws Exception {
        // Purchases the store delivered whose receipts are not assigned yet.
        BazaarBillingTest.installBazaar();
        String accepted = "tok-" + System.nanoTime();
        String lost = "lost-" + accepted;
        for (String token : new String[] { accepted, lost }) {
            ApplicationLoader.applicationLoaderInstance.getStoreBillingBridge().getPaymentForDebug().purchaseProduct(
                    activity.getActivityResultRegistry(), new PurchaseRequest("stars_100", hex, null), cb -> Unit.INSTANCE);
            pay(token);
        }
        // "zz!" is not hex, so the purpose of the lost token cannot be read back and that receipt
        // is dropped.
        BazaarReceiptQueue.enqueue(0, receipt(accepted), hex, accepted, "", true);
        BazaarReceiptQueue.enqueue(0, "{}", hex, "malformed", "", true);
        BazaarReceiptQueue.enqueue(0, receipt(lost), "zz!", lost, "", true);
        boolean[] done = new boolean[1];
        // flush reports completion through its Runnable; await pumps the main looper until the
        // flag is set.
        BazaarReceiptQueue.flush(() -> done[0] = true);
        await(() -> done[0]);
        // The app's billing bridge consumed it once the server took it.
        assertEquals("failed", consume(accepted));
        assertTrue(TestApplication.server.assignedTokens().contains(accepted));
        assertFalse(TestApplication.server.assignedTokens().contains(lost));
        // Dropped for its unreadable purpose, yet never assigned, so the store still holds it unconsumed.
        assertEquals("consumed", consume(lost));
        List<BazaarReceiptQueue.QueuedReceipt> left = BazaarReceiptQueue.snapshot();
        assertEquals(1, left.size());
        assertEquals("malformed", left.get(0).key);
        // The malformed receipt stays with one attempt counted, since this flush was its first.
        assertEquals(1, left.get(0).attempts);
    }
}
