/*
 * Shows a custom view in a dialog pinned to the bottom of the screen, on a background with rounded
 * top corners in the window-background colour. Builder only stores the view. The window and
 * content are set up in onCreate, which Dialog runs when it is first created, so the view and
 * useBackgroundTopPadding must be set before the sheet is shown.
 */
package org.telegram.ui.ActionBar;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import org.telegram.ui.Components.LayoutHelper;

/** A sheet at the bottom of the screen around a custom view. */
public class BottomSheet extends Dialog {

    /** Whether the background leaves a gap above the content. */
    public boolean useBackgroundTopPadding = true;

    /**
     * When non-null, this supplies the sheet's colours instead of the global palette.
     */
    private final Theme.ResourcesProvider resourcesProvider;
    private View customView;

    public BottomSheet(Context context, boolean needFocus, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        GradientDrawable background = new GradientDrawable();
        float r = dp(12);
        // Radii come in pairs, starting at the top-left corner and going clockwise. So 12dp rounds
        // the two top corners and leaves the bottom square.
        background.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        background.setColor(getBackgroundColor());
        window.setBackgroundDrawable(background);
        window.setGravity(Gravity.BOTTOM);
        FrameLayout container = new FrameLayout(getContext());
        container.setPadding(0, useBackgroundTopPadding ? dp(8) : 0, 0, 0);
        if (customView != null) {
            // A view that still has a parent cannot be added again, so it is detached first.
            if (customView.getParent() != null) {
                ((ViewGroup) customView.getParent()).removeView(customView);
            }
            container.addView(customView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }
        setContentView(container);
        // The layout is set after setContentView, so the window spans the full width and its
        // height wraps the content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private int getBackgroundColor() {
        return Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider);
    }

    /** Gives the navigation bar the sheet's colour, so the sheet runs on into it. */
    public void fixNavigationBar() {
        // Uses the same colour as the background, including any provider, so the sheet and bar
        // match.
        getWindow().setNavigationBarColor(getBackgroundColor());
    }

    public static class Builder {

        private final BottomSheet bottomSheet;

        public Builder(Context context, boolean needFocus, Theme.ResourcesProvider resourcesProvider) {
            bottomSheet = new BottomSheet(context, needFocus, resourcesProvider);
        }

        public Builder setCustomView(View view) {
            bottomSheet.customView = view;
            return this;
        }

        public BottomSheet create() {
            // No content is built here; that happens in onCreate once the sheet is shown.
            return bottomSheet;
        }
    }
}
