/*
 * Holds FeatureCell, a row for sheets that explain a feature point by point: set() fills an icon,
 * a bold title and a grey text whose links react to taps, all coloured through the given resources
 * provider.
 */
package org.telegram.ui.Stars;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class ExplainStarsSheet {

    /** One point of an explanation: an icon beside a title and a text that may hold links. */
    public static class FeatureCell extends LinearLayout {

        private final ImageView imageView;
        private final TextView titleView;
        private final TextView textView;

        public FeatureCell(Context context, int type, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            setOrientation(HORIZONTAL);
            setPadding(dp(8), dp(8), dp(8), dp(8));

            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            // A 24 dp icon pinned to the top, 2 dp down to line up with the title, with 16 dp
            // before the text column; the int third argument makes this the gravity overload.
            addView(imageView, LayoutHelper.createLinear(24, 24, Gravity.TOP, 0, 2, 16, 0));

            LinearLayout column = new LinearLayout(context);
            column.setOrientation(VERTICAL);
            // Zero width with weight 1 lets the column take all the width the icon leaves, so long
            // text wraps instead of pushing the row wider.
            addView(column, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));

            titleView = new TextView(context);
            titleView.setTypeface(AndroidUtilities.bold());
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
            // Its 2 dp bottom margin is the gap between title and text.
            column.addView(titleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 0, 0, 2));

            textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
            textView.setLinkTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText, resourcesProvider));
            // Lets a tap reach the links in the text.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            column.addView(textView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }

        /**
         * Can be called again on the same cell to show another point.
         */
        public void set(int iconRes, CharSequence title, CharSequence text) {
            imageView.setImageResource(iconRes);
            titleView.setText(title);
            textView.setText(text);
        }
    }
}
