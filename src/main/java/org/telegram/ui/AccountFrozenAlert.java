/*
 * Shows a bottom sheet telling the user their account is frozen, at most one at a time, and
 * recognises the bot named in the appeal URL. Both read that URL from MessagesController for the
 * given account: isSpamBot pulls a username out of it, while the sheet opens it from the appeal
 * button. A static shown flag is set just before the sheet appears and cleared when it is
 * dismissed. While it is set, repeat calls return without building another sheet.
 */
package org.telegram.ui;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.browser.Browser;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RLottieImageView;
import org.telegram.ui.Stars.ExplainStarsSheet;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

public abstract class AccountFrozenAlert {

	public static boolean isSpamBot (int currentAccount, TLRPC.User bot) {
		if (bot == null) return false;

		String username = UserObject.getPublicUsername(bot);
		if (username == null) return false;

		try {
			String freezeAppealUrl = MessagesController.getInstance(currentAccount).freezeAppealUrl;
			Pattern pattern = Pattern.compile("links\\.example/([a-zA-Z0-9]+)/?");
			Matcher matcher = pattern.matcher(freezeAppealUrl);
			if (matcher.find()) return username.equalsIgnoreCase(matcher.group(1));
		} catch (Exception error) {
			FileLog.e(error);
		}

		return false;
	}

	/**
	 * Shared by both show overloads across all accounts; it is public and mutable, so code outside
	 * this class can also read or change it.
	 */
	public static boolean shown = false;
	public static void show (int currentAccount) {
		// Only the account currently selected in UserConfig may raise the sheet; calls for other
		// accounts are dropped, not queued.
		if (shown || UserConfig.selectedAccount != currentAccount) return;

		Context context = LaunchActivity.instance;
		// A sheet needs an activity's window; without one nothing is shown and shown stays
		// false, so a later call shows it.
		if (context == null) return;

		BaseFragment lastFragment = LaunchActivity.getSafeLastFragment();
		show(context, currentAccount, lastFragment != null ? lastFragment.getResourceProvider() : null);
	}

	/**
	 * Checks shown again because this overload can be called directly with a caller's own context
	 * and theme provider.
	 */
	public static void show (final Context context, final int currentAccount, Theme.ResourcesProvider resourcesProvider) {
		if (shown) return;
		final BottomSheet.Builder builder = new BottomSheet.Builder(context, false, resourcesProvider);

		// One-element array so the lambdas below can reach the sheet, which is only created after
		// they are defined; they must not run before sheet[0] is set.
		final BottomSheet[] sheet = new BottomSheet[1];

		Runnable openAppealUrl = () -> {
			String url = MessagesController.getInstance(currentAccount).freezeAppealUrl;
			if (!(url.startsWith("http://") || url.startsWith("https://"))) url = "https://" + url;
			Browser.openUrl(context, url);
			sheet[0].dismiss();
		};

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(dp(16), dp(20), dp(16), dp(8));
		layout.setClipChildren(false);
		layout.setClipToPadding(false);

		RLottieImageView imageView = new RLottieImageView(context);
		imageView.setAnimation(R.raw.media_forbidden, dp(115), dp(115));
		imageView.playAnimation();
		layout.addView(imageView, LayoutHelper.createLinear(115, 115, Gravity.CENTER, 0, 0, 0, 9));

		TextView textView = new TextView(context);
		textView.setTypeface(AndroidUtilities.bold());
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
		textView.setText(LocaleController.getString(R.string.AccountFrozenTitle));
		textView.setGravity(Gravity.CENTER);
		layout.addView(textView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER, 0, 0, 0, 23));

		ExplainStarsSheet.FeatureCell featureCell1 = new ExplainStarsSheet.FeatureCell(context, 1, resourcesProvider);
		featureCell1.set(R.drawable.msg_block2, LocaleController.getString(R.string.AccountFrozen1Title), LocaleController.getString(R.string.AccountFrozen1Text));
		layout.addView(featureCell1, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER, 0, 0, 0, 0));

		ExplainStarsSheet.FeatureCell featureCell2 = new ExplainStarsSheet.FeatureCell(context, 1, resourcesProvider);
		featureCell2.set(R.drawable.menu_privacy, LocaleController.getString(R.string.AccountFrozen2Title), LocaleController.getString(R.string.AccountFrozen2Text));
		layout.addView(featureCell2, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER, 0, 0, 0, 0));

		ExplainStarsSheet.FeatureCell featureCell3 = new ExplainStarsSheet.FeatureCell(context, 1, resourcesProvider);
		// The third row's text carries freezeUntilDate formatted as year, month and day, and is
		// passed together with openAppealUrl, the same runnable the appeal button uses, to
		// replaceSingleTag.
		String untilText = LocaleController.formatString(
			R.string.AccountFrozen3Text,
			LocaleController.formatYearMonthDay(
				MessagesController.getInstance(currentAccount).freezeUntilDate,
				true
			)
		);
		featureCell3.set(R.drawable.menu_feature_hourglass, LocaleController.getString(R.string.AccountFrozen3Title), AndroidUtilities.replaceSingleTag(untilText, openAppealUrl));
		layout.addView(featureCell3, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER, 0, 0, 0, 0));

		final ButtonWithCounterView submitButton = new ButtonWithCounterView(context, true, resourcesProvider);
		submitButton.setText(LocaleController.getString(R.string.AccountFrozenButtonAppeal), false);
		submitButton.setOnClickListener(v -> openAppealUrl.run());
		layout.addView(submitButton, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, Gravity.FILL_HORIZONTAL, 0, 13, 0, 4));

		ButtonWithCounterView gotItButton = new ButtonWithCounterView(context, false, resourcesProvider);
		gotItButton.setText(LocaleController.getString(R.string.AccountFrozenButtonUnderstood), false);
		gotItButton.setOnClickListener(v -> sheet[0].dismiss());
		layout.addView(gotItButton, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, Gravity.FILL_HORIZONTAL, 0, 0, 0, 0));

		builder.setCustomView(layout);
		sheet[0] = builder.create();
		sheet[0].useBackgroundTopPadding = false;
		sheet[0].fixNavigationBar();

		// shown is set before show(), so a call made while the sheet is opening returns early; the
		// dismiss listener, added after show(), clears the flag on any dismissal, including from
		// either button.
		shown = true;
		sheet[0].show();
		sheet[0].setOnDismissListener(d -> {
			shown = false;
		});
	}
}
