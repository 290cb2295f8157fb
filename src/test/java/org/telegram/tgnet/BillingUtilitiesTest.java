/*
 * Round-trips a store payment purpose through savePurpose and getPurpose. The hex must be
 * lowercase and whole bytes, and the upgrade flag must survive. Damaged hex must be rejected.
 */
package org.telegram.tgnet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.telegram.messenger.utils.BillingUtilities;

/** The purpose travels as a Bazaar payload and waits in the receipt queue as hex. */
public class BillingUtilitiesTest {

    @Test
    public void purposeSurvivesHexRoundTrip() {
        TLRPC.TL_inputStorePaymentPremiumSubscription purpose = new TLRPC.TL_inputStorePaymentPremiumSubscription();
        purpose.upgrade = true;
        String hex = BillingUtilities.savePurpose(purpose);
        assertTrue(hex, hex.matches("([0-9a-f]{2})+"));

        TLRPC.TL_inputStorePaymentPremiumSubscription back = (TLRPC.TL_inputStorePaymentPremiumSubscription) BillingUtilities.getPurpose(hex);
        assertTrue(back.upgrade);
        assertFalse(back.restore);
    }

    @Test
    public void garbageIsRefused() {
        String hex = BillingUtilities.savePurpose(new TLRPC.TL_inputStorePaymentPremiumSubscription());
        // Each input must throw: empty, non-hex, an odd digit count, a cut-off last byte, the
        // first four bytes zeroed, and one extra trailing byte.
        String[] bad = {"", "xyz1", hex + "0", hex.substring(0, hex.length() - 2), "00000000" + hex.substring(8), hex + "00"};
        for (String s : bad) {
            assertThrows(s, Exception.class, () -> BillingUtilities.getPurpose(s));
        }
    }
}
