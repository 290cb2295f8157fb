/*
 * Stacks a title over a grey detail line at fixed offsets from the row's top; setTextAndValue
 * fills in both texts and the divider flag.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.widget.TextView;

import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/** A title with a grey line of detail under it. */
public class TextDetailCell extends RowCell {

    private final TextView textView;
    private final TextView valueView;

    public TextDetailCell(Context context) {
        super(context, 64);
        textView = text(context, 16, Theme.key_windowBackgroundWhiteBlackText);
        // The title's band is 24 high, starting 10 down and ending at 34. The detail starts at 35,
        // so the two bands never overlap.
        addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 24, start(), 21, 10, 21, 0));
        valueView = text(context, 13, Theme.key_windowBackgroundWhiteGrayText);
        addView(valueView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 20, start(), 21, 35, 21, 0));
    }

    public void setTextAndValue(CharSequence text, CharSequence value, boolean divider) {
        textView.setText(text);
        valueView.setText(value);
        setDivider(divider);
    }
}
