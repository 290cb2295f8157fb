/*
 * A FrameLayout button whose background and label colour come from the given resources provider:
 * the filled kind is an 8 dp rounded rectangle in the accent colour with button-text label, the
 * plain kind a rounded list-selector background with the accent as label colour.
 */
package org.telegram.ui.Stories.recorder;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/** A wide button with a centred label: filled in the accent colour, or plain with accent text. */
public class ButtonWithCounterView extends FrameLayout {

    private final TextView textView;

    public ButtonWithCounterView(Context context, boolean filled, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        int accent = Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider);
        if (filled) {
            setBackground(Theme.createRoundRectDrawable(dp(8), accent));
        } else {
            setBackground(Theme.createRadSelectorDrawable(Theme.getColor(Theme.key_listSelector, resourcesProvider), dp(8), dp(8)));
        }
        // Makes the whole frame take taps, so listeners and the pressed state work on the frame
        // rather than on the label.
        setClickable(true);

        textView = new TextView(context);
        textView.setTypeface(AndroidUtilities.bold());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setTextColor(filled ? Theme.getColor(Theme.key_featuredStickers_buttonText, resourcesProvider) : accent);
        textView.setGravity(Gravity.CENTER);
        // Wrap-sized and centred, so the label stays in the middle however large the button is
        // laid out.
        addView(textView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));
    }

    /** The label changes at once: this button has no text animation. */
    public void setText(CharSequence text, boolean animated) {
        textView.setText(text);
    }
}
