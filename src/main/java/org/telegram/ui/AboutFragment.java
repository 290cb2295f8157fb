/*
 * Builds a static About screen: a scrolling column holding the app name, a description, a contact
 * section with a support row, and link rows for a chat room, the privacy policy and the terms of
 * service, all read from string resources. createView assembles the column top to bottom with the
 * small factory methods below, which differ in font, size and colour. makeLinkRow turns each link
 * into a tappable row that opens its URL through Browser. Back closes the fragment, and the screen
 * keeps no state of its own.
 */
package org.telegram.ui;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.browser.Browser;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class AboutFragment extends BaseFragment {

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(LocaleController.getString(R.string.AboutUs));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // The action bar reports its back button with id -1; no other menu items are
                // added, so this is the only id handled.
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));

        // setFillViewport(true) stretches the column to at least the visible height, so a short
        // page still fills the screen inside the gray frame.
        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        frame.addView(scroll, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        // The 24dp bottom padding, larger than the 16dp on the other sides, leaves room below the
        // last link row when scrolled to the end.
        column.setPadding(dp(16), dp(16), dp(16), dp(24));
        scroll.addView(column, LayoutHelper.createScroll(
                LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP));

        // The last margin argument is the bottom margin in dp, so the title sits 12dp above the
        // description and the description sits 16dp above the contact header.
        column.addView(makeTitle(context, LocaleController.getString(R.string.AppName)),
                LayoutHelper.createLinear(
                        LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT,
                        0, 0, 0, 12));
        column.addView(makeBody(context, LocaleController.getString(R.string.AboutUsInfo)),
                LayoutHelper.createLinear(
                        LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT,
                        0, 0, 0, 16));

        column.addView(makeSectionHeader(context, LocaleController.getString(R.string.ContactUs)),
                LayoutHelper.createLinear(
                        LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT,
                        0, 8, 0, 4));
        String phone = LocaleController.getString(R.string.SupportPhone);
        // A support value that already starts with http is used as the link as it stands; anything
        // else becomes a tel: URI, e.g. "12345" becomes "tel:12345", while the row still shows the
        // bare value.
        String tel = phone.startsWith("http") ? phone : "tel:" + phone;
        column.addView(
                makeLinkRow(context,
                        LocaleController.getString(R.string.SupportPhoneInfo),
                        phone, tel),
                LayoutHelper.createLinear(
                        LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT,
                        0, 0, 0, 4));

        column.addView(
                makeSectionHeader(context, LocaleController.getString(R.string.CatRoom)),
                LayoutHelper.createLinear(
                        LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT,
                        0, 16, 0, 4));
        // Value and URL are the same resource, so the row shows the address under its label unless
        // the address text equals the label.
        column.addView(
                makeLinkRow(context, LocaleController.getString(R.string.CatRoom),
                        LocaleController.getString(R.string.CatRoomUrl),
                        LocaleController.getString(R.string.CatRoomUrl)),
                LayoutHelper.createLinear(
                        LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT,
                        0, 0, 0, 4));

        column.addView(
                makeLinkRow(context, LocaleController.getString(R.string.PrivacyPolicy),
                        LocaleController.getString(R.string.PrivacyPolicyUrl),
                        LocaleController.getString(R.string.PrivacyPolicyUrl)),
                LayoutHelper.createLinear(
                        LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT,
                        0, 0, 0, 4));

        column.addView(
                makeLinkRow(context, LocaleController.getString(R.string.TermsOfService),
                        LocaleController.getString(R.string.TermsOfServiceUrl),
                        LocaleController.getString(R.string.TermsOfServiceUrl)),
                LayoutHelper.createLinear(
                        LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT,
                        0, 0, 0, 4));

        fragmentView = frame;
        return fragmentView;
    }

    /**
     * Text sizes here use COMPLEX_UNIT_DIP, so they stay fixed in dp and do not follow the system
     * font-size setting the way sp units would.
     */
    private TextView makeTitle(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        view.setTypeface(AndroidUtilities.bold());
        view.setGravity(Gravity.START);
        return view;
    }

    private TextView makeBody(Context context, String text) {
        TextView view = new TextView(context);
        view.setTypeface(AndroidUtilities.vazir());
        view.setText(text);
        view.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        // Adds 3dp of extra space between lines, with the line-height multiplier left at 1.0.
        view.setLineSpacing(dp(3), 1.0f);
        view.setGravity(Gravity.START);
        return view;
    }

    /**
     * Headers use the blue text colour at 13dp to set each section apart from the black and gray
     * rows.
     */
    private TextView makeSectionHeader(Context context, String text) {
        TextView view = new TextView(context);
        view.setTypeface(AndroidUtilities.vazir());
        view.setText(text);
        view.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText));
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        view.setGravity(Gravity.START);
        return view;
    }

    /**
     * Builds a padded white row with the label on top and, when it differs, the value in smaller
     * gray text below; tapping anywhere on the row opens url.
     */
    private View makeLinkRow(Context context, String label, String value, String url) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        row.setPadding(dp(14), dp(12), dp(14), dp(12));

        TextView labelView = new TextView(context);
        labelView.setTypeface(AndroidUtilities.vazir());
        labelView.setText(label);
        labelView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        labelView.setGravity(Gravity.START);
        row.addView(labelView, LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        // The value line is skipped when it is null or identical to the label, e.g. label and
        // value both "Site" give one line, while label "Site" with value "example.org" gives two.
        if (value != null && !value.equals(label)) {
            TextView valueView = new TextView(context);
            valueView.setTypeface(AndroidUtilities.vazir());
            valueView.setText(value);
            valueView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            valueView.setGravity(Gravity.START);
            row.addView(valueView, LayoutHelper.createLinear(
                    LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT,
                    0, 2, 0, 0));
        }

        row.setOnClickListener(v -> {
            // A null url leaves the row tappable but inert, and a fragment with no parent activity
            // also opens nothing.
            if (url == null) {
                return;
            }
            if (getParentActivity() != null) {
                Browser.openUrl(getParentActivity(), url);
            }
        });
        return row;
    }
}
