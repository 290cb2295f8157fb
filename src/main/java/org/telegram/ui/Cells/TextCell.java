/*
 * Builds a settings row whose text sits either after a white icon on a rounded colour square or
 * before a blue value at the far end. The constructor adds all three views once. Each setter shows
 * one of icon and value, hides the other, and moves the text's margins to clear the one shown, so
 * one cell can switch between the two modes.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/** A line of text, either after a white icon on a square of its colour or before a value. */
public class TextCell extends RowCell {

    private final ImageView imageView;
    private final TextView textView;
    private final TextView valueView;

    public TextCell(Context context) {
        super(context, 50);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setPadding(AndroidUtilities.dp(5), AndroidUtilities.dp(5), AndroidUtilities.dp(5), AndroidUtilities.dp(5));
        // SRC_IN keeps only the icon's shape and paints it white, so any drawable shows white on
        // the colour square.
        imageView.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        addView(imageView, LayoutHelper.createFrame(30, 30, start() | Gravity.CENTER_VERTICAL, 20, 0, 20, 0));
        valueView = text(context, 16, Theme.key_windowBackgroundWhiteBlueText);
        valueView.setGravity(end() | Gravity.CENTER_VERTICAL);
        addView(valueView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT, end() | Gravity.TOP, 21, 0, 21, 0));
        textView = text(context, 16, Theme.key_windowBackgroundWhiteBlackText);
        // Added last, so it draws above the value view. Its side margins are set by setText on
        // every setter call, not here.
        addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    public void setTextAndColorfulIcon(CharSequence text, int resId, int color, boolean divider) {
        imageView.setImageResource(resId);
        imageView.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(9), color));
        imageView.setVisibility(View.VISIBLE);
        valueView.setVisibility(View.GONE);
        // The start margin is 71 dp: the icon's 20 dp margin, its 30 dp width and a 21 dp gap.
        setText(text, 71, 21);
        setDivider(divider);
    }

    public void setTextAndValue(CharSequence text, CharSequence value, boolean divider) {
        imageView.setVisibility(View.GONE);
        valueView.setText(value);
        valueView.setVisibility(View.VISIBLE);
        // The 110 dp end margin keeps the text off the value shown at the row's end.
        setText(text, 21, 110);
        setDivider(divider);
    }

    private void setText(CharSequence text, int startDp, int endDp) {
        textView.setText(text);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textView.getLayoutParams();
        // FrameLayout margins are left and right, so in RTL the start and end values swap. With an
        // icon, for example, RTL gives left 21 dp and right 71 dp.
        params.leftMargin = AndroidUtilities.dp(LocaleController.isRTL ? endDp : startDp);
        params.rightMargin = AndroidUtilities.dp(LocaleController.isRTL ? startDp : endDp);
        textView.setLayoutParams(params);
    }
}
