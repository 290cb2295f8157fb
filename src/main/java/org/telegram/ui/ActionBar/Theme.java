/*
 * Maps integer colour keys to fixed ARGB values in one palette, filled when the class loads.
 * Screens read colours through getColor, either from the palette or from a ResourcesProvider that
 * replaces it. Two factories build rounded backgrounds and press-only backgrounds.
 */
package org.telegram.ui.ActionBar;

import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.SparseIntArray;

/** The app's colours: one light palette behind the keys the screens use. */
public class Theme {

    /**
     * Its getColor answers every lookup made through getColor(int, ResourcesProvider) when a
     * provider is passed.
     */
    public interface ResourcesProvider {
        int getColor(int key);
    }

    /**
     * Keys are small consecutive ints. A new key also needs an entry in the static block below, or
     * getColor returns the default.
     */
    public static final int key_windowBackgroundGray = 0;
    public static final int key_windowBackgroundWhite = 1;
    public static final int key_windowBackgroundWhiteBlackText = 2;
    public static final int key_windowBackgroundWhiteGrayText = 3;
    public static final int key_windowBackgroundWhiteBlueText = 4;
    public static final int key_listSelector = 5;
    public static final int key_actionBarDefault = 6;
    public static final int key_actionBarDefaultTitle = 7;
    public static final int key_featuredStickers_addButton = 8;
    public static final int key_featuredStickers_buttonText = 9;
    public static final int key_divider = 10;

    private static final SparseIntArray colors = new SparseIntArray();

    static {
        colors.put(key_windowBackgroundGray, 0xfff0f0f0);
        colors.put(key_windowBackgroundWhite, 0xffffffff);
        colors.put(key_windowBackgroundWhiteBlackText, 0xff222222);
        colors.put(key_windowBackgroundWhiteGrayText, 0xff6d6d72);
        colors.put(key_windowBackgroundWhiteBlueText, 0xff2f6ea5);
        colors.put(key_listSelector, 0x14000000);
        colors.put(key_actionBarDefault, 0xff3d6f99);
        colors.put(key_actionBarDefaultTitle, 0xffffffff);
        colors.put(key_featuredStickers_addButton, 0xff3a8ee6);
        colors.put(key_featuredStickers_buttonText, 0xffffffff);
        colors.put(key_divider, 0xffd9d9d9);
    }

    /** The thin line the cells draw under themselves. */
    public static final Paint dividerPaint = new Paint();

    static {
        // Static initializers run in textual order, so colors is already filled here. If this
        // block ran first, the divider would get the opaque-black default.
        dividerPaint.setColor(getColor(key_divider));
    }

    public static int getColor(int key) {
        // A key with no entry yields opaque black.
        return colors.get(key, 0xff000000);
    }

    public static int getColor(int key, ResourcesProvider resourcesProvider) {
        // A non-null provider answers every key, and the palette is not consulted.
        return resourcesProvider != null ? resourcesProvider.getColor(key) : getColor(key);
    }

    public static Drawable createRoundRectDrawable(int rad, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(rad);
        drawable.setColor(color);
        return drawable;
    }

    /** Shows the colour, with the given corner radii, only while pressed. */
    public static Drawable createRadSelectorDrawable(int color, int topRad, int bottomRad) {
        GradientDrawable pressed = new GradientDrawable();
        // The pairs run clockwise from the top-left, so the top corners use topRad and the bottom
        // corners use bottomRad.
        pressed.setCornerRadii(new float[]{topRad, topRad, topRad, topRad, bottomRad, bottomRad, bottomRad, bottomRad});
        pressed.setColor(color);
        StateListDrawable selector = new StateListDrawable();
        // StateListDrawable uses the first matching entry, and the empty state set matches
        // everything. It must therefore stay last, or the pressed shape would never show.
        selector.addState(new int[]{android.R.attr.state_pressed}, pressed);
        selector.addState(new int[0], new ColorDrawable(0));
        return selector;
    }
}
