/*
 * Builds a themed top bar from a hidden back button and a one-line title in a frame layout.
 * Back-button clicks reach the listener from setActionBarMenuOnItemClick with id -1.
 * setBackButtonImage shows the button and moves the title right to make room, and
 * setAdaptiveBackground switches the shadow on while a watched view is scrolled.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

/** The bar on top of each screen: a back button and a title. */
public class ActionBar extends FrameLayout {

    /**
     * Its onItemClick does nothing unless overridden. The back button calls it with -1.
     */
    public static class ActionBarMenuOnItemClick {
        public void onItemClick(int id) {
        }
    }

    private final ImageView backButton;
    private final TextView titleTextView;
    private ActionBarMenuOnItemClick menuOnItemClick;
    private boolean allowOverlayTitle = true;

    public ActionBar(Context context) {
        super(context);
        setBackgroundColor(Theme.getColor(Theme.key_actionBarDefault));

        backButton = new ImageView(context);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        backButton.setVisibility(GONE);
        backButton.setOnClickListener(v -> {
            // With no listener set, a tap on the back button is ignored.
            if (menuOnItemClick != null) {
                menuOnItemClick.onItemClick(-1);
            }
        });
        addView(backButton, LayoutHelper.createFrame(54, 56, Gravity.LEFT | Gravity.CENTER_VERTICAL));

        titleTextView = new TextView(context);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleTextView.setTypeface(AndroidUtilities.bold());
        titleTextView.setSingleLine(true);
        titleTextView.setGravity(Gravity.CENTER_VERTICAL);
        // The left margin of 16 suits the hidden button; setBackButtonImage widens it.
        addView(titleTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 56, Gravity.LEFT, 16, 0, 16, 0));

        // This runs after both views exist, because setItemsColor tints backButton.
        setItemsColor(Theme.getColor(Theme.key_actionBarDefaultTitle), false);
        setTitleColor(Theme.getColor(Theme.key_actionBarDefaultTitle));
    }

    public void setBackButtonImage(int resource) {
        backButton.setImageResource(resource);
        backButton.setVisibility(VISIBLE);
        ((LayoutParams) titleTextView.getLayoutParams()).leftMargin = AndroidUtilities.dp(64);
        // Changing the margin field in place does not trigger a new layout, so requestLayout is
        // needed for the title to move.
        titleTextView.requestLayout();
    }

    public void setTitle(CharSequence title) {
        titleTextView.setText(title);
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public void setTitleColor(int color) {
        titleTextView.setTextColor(color);
    }

    public void setItemsColor(int color, boolean isActionMode) {
        // SRC_IN keeps the icon's shape and paints it entirely in the given colour.
        backButton.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }

    public void setAllowOverlayTitle(boolean value) {
        allowOverlayTitle = value;
    }

    public void setCastShadows(boolean value) {
        // An elevation of 2dp casts the shadow, and 0 removes it.
        setElevation(value ? AndroidUtilities.dp(2) : 0);
    }

    /** The bar casts its shadow once the given view is scrolled away from its top. */
    public void setAdaptiveBackground(View view) {
        // canScrollVertically(-1) is true once the view can still scroll up, that is, once it has
        // left its top. Each call adds another listener.
        view.getViewTreeObserver().addOnScrollChangedListener(() -> setCastShadows(view.canScrollVertically(-1)));
    }

    public void setActionBarMenuOnItemClick(ActionBarMenuOnItemClick listener) {
        menuOnItemClick = listener;
    }
}
