/*
 * Tests the frozen-account bottom sheet. AccountFrozenAlert.show opens it only when
 * LaunchActivity.instance is set, and only once while a sheet is up. Its appeal button opens the
 * app config's freezeAppealUrl with https put in front, then dismisses the sheet. setUp resets the
 * static shown flag and the URL before each test, because static state outlives a test. isSpamBot
 * matches a user against the name at the end of that URL; lower-case catappealbot still matches
 * CatAppealBot.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BottomSheet;

@RunWith(RobolectricTestRunner.class)
public class AccountFrozenAlertTest {

    private LaunchActivity activity;

    @Before
    public void setUp() {
        activity = ScreenTests.launch(true);
        // As the app config's freeze_appeal_url sets it; without a scheme https is assumed.
        MessagesController.getInstance(0).freezeAppealUrl = "links.example/CatAppealBot/";
        AccountFrozenAlert.shown = false;
    }

    @Test
    public void sheetOpensOnceOnTheActivityAndItsAppealButtonOpensTheAppealUrl() {
        // With no activity to host it, show does nothing and no dialog is recorded.
        LaunchActivity.instance = null;
        AccountFrozenAlert.show(0);
        assertNull(ShadowDialog.getLatestDialog());
        LaunchActivity.instance = activity;
        AccountFrozenAlert.show(0);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheet && sheet.isShowing());
        // A call while the sheet is showing makes no new dialog, so the latest dialog is still the
        // same one.
        AccountFrozenAlert.show(0);
        assertSame(sheet, ShadowDialog.getLatestDialog());

        ScreenTests.tap(sheet.getWindow().getDecorView(), "Submit an Appeal");
        assertEquals("https://links.example/CatAppealBot/", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(sheet.isShowing());

        // Once the appeal tap has dismissed the sheet, show is free to open a fresh one.
        AccountFrozenAlert.show(0);
        assertNotSame(sheet, ShadowDialog.getLatestDialog());
    }

    @Test
    public void spamBotIsTheUserNamedInTheAppealUrl() {
        assertTrue(AccountFrozenAlert.isSpamBot(0, user("catappealbot")));
        assertFalse(AccountFrozenAlert.isSpamBot(0, user("otherbot")));
        // A user without a username must not count as the bot.
        assertFalse(AccountFrozenAlert.isSpamBot(0, user(null)));
    }

    private static TLRPC.User user(String username) {
        TLRPC.TL_user user = new TLRPC.TL_user();
        user.username = username;
        return user;
    }
}
