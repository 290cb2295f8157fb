/*
 * Covers how the app sorts a user into a national or global audience and converts fiat amounts to
 * toman. CatAudienceStore guesses from device signals such as the SIM country until a phone number
 * confirms the audience. Once confirmed, that value wins over later guesses. CatAudience and
 * CatPhone hold the code and digit rules behind it. The money test switches to a spare account so
 * the server's app config, once loaded, supplies the USD rate.
 */
package org.telegram.messenger.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.TestApplication;
import org.telegram.messenger.UserConfig;
import org.telegram.thecat.TheCatServers;

@RunWith(RobolectricTestRunner.class)
public class AudienceAndMoneyTest {

    /**
     * Audience values as CatAudience returns them; 0 means no decision.
     */
    private static final int NATIONAL = 1;
    private static final int GLOBAL = 2;

    private static TelephonyManager telephony() {
        return (TelephonyManager) ApplicationLoader.applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Test
    public void aPhoneConfirmsTheAudienceWhileGuessesDoNot() {
        shadowOf(telephony()).setSimCountryIso("ir");
        // A guess from the SIM alone stays unconfirmed.
        assertEquals(NATIONAL, CatAudienceStore.refreshGuess());
        assertFalse(CatAudienceStore.isConfirmed());
        assertEquals(GLOBAL, CatAudienceStore.forPhone("+1 415 555 0100"));
        assertTrue(CatAudienceStore.isConfirmed());
        // Once confirmed, the audience sticks: a +98 number still gives GLOBAL, and refreshGuess
        // no longer follows the SIM's NATIONAL.
        assertEquals(GLOBAL, CatAudienceStore.forPhone("+98 912 345 6789"));
        assertEquals(GLOBAL, CatAudienceStore.refreshGuess());
    }

    @Test
    public void theSignedInPhoneWinsOverTheSim() {
        // Writes an activated account 0 with a phone in non-ASCII digits straight into its
        // preferences. The signed-in phone then makes the audience NATIONAL and confirmed despite
        // the German SIM.
        ApplicationLoader.applicationContext.getSharedPreferences("userconfig2", 0).edit()
                .putBoolean("activated", true).putString("phone", "۰۰۹۸۹۱۲۳۴۵۶۷۸۹").commit();
        shadowOf(telephony()).setSimCountryIso("de");
        assertEquals(NATIONAL, CatAudienceStore.refreshGuess());
        assertTrue(CatAudienceStore.isConfirmed());
        assertTrue(CatAudience.canPay(CatAudienceStore.current()));
    }

    @Test
    public void phoneAndOperatorRules() {
        assertEquals(NATIONAL, CatAudience.fromPhoneCode("09123456789"));
        assertEquals(NATIONAL, CatAudience.fromPhoneCode("+98 0912 345 6789"));
        // The shorter +98 number gives 0, as does a bare four-digit fragment.
        assertEquals(0, CatAudience.fromPhoneCode("+98 912 345"));
        assertEquals(0, CatAudience.fromPhoneCode("4155"));
        assertEquals(NATIONAL, CatAudience.fromOperatorCode("43211"));
        assertEquals(GLOBAL, CatAudience.fromOperatorCode("310260"));
        // With one known signal, guess returns it; a NATIONAL in third place outweighs two
        // GLOBALs.
        assertEquals(GLOBAL, CatAudience.guess(GLOBAL, 0, 0));
        assertEquals(NATIONAL, CatAudience.guess(GLOBAL, GLOBAL, NATIONAL));
        // normalizeNational strips a leading 00 plus the given country code; a number without that
        // prefix comes back unchanged.
        assertEquals("9123456789", CatPhone.normalizeNational("98", "00989123456789"));
        assertEquals("4155550100", CatPhone.normalizeNational("98", "4155550100"));
        String ascii = "0912";
        // Input that is already ASCII is returned as the very same object.
        assertSame(ascii, CatPhone.normalizeDigits(ascii));
        assertEquals("0912", CatPhone.normalizeDigits("٠٩١٢"));
    }

    @Test
    public void tomanUsesTheServerRateOnceTheAppConfigArrives() throws Exception {
        // A spare account, so setting its server and loading its app config leaves account 0
        // alone; the finally restores the selection.
        int account = 9;
        UserConfig.selectedAccount = account;
        try {
            // Before the config arrives, fixed rates apply: 10 EUR gives 918000, which is 91800
            // per euro, and rials are divided by ten, so 50000 becomes 5000.
            assertEquals(918000, TheCatMoney.toToman(10, "EUR"));
            assertEquals(5000, TheCatMoney.toToman(50000, "IRR"));
            TestApplication.awaitResolved();
            TheCatServers.applyStoredServerToAccount(account);
            MessagesController.getInstance(account).loadAppConfig();
            // Polls up to 5 s for the server's USD rate. After that, 10 USD gives 1000000, which
            // is 100000 per dollar, and "usd" in lower case matches too.
            for (int i = 0; i < 500 && MessagesController.getInstance(account).config.usdTomanRate.get() == null; i++) {
                Thread.sleep(10);
            }
            assertEquals(1000000, TheCatMoney.toToman(10, "USD"));
            assertEquals("1,000,000 تومان", TheCatMoney.formatToman(TheCatMoney.toToman(10, "usd")));
            // Here the output is one hundredth of -12500, with the sign kept, given 1 as the third
            // argument.
            assertEquals("-125 تومان", TheCatMoney.formatFiat(-12500, "IRR", 1));
        } finally {
            UserConfig.selectedAccount = 0;
        }
    }
}
