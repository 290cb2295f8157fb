/*
 * Shows a setting's name at the start of the row and its blue value at the end; setTextAndValue
 * fills in both and the divider flag.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/** A setting's name with its value at the other side. */
public class TextSettingsCell extends RowCell {

    private final TextView textView;
    private final TextView valueView;

    public TextSettingsCell(Context context) {
        super(context, 50);
        valueView = text(context, 16, Theme.key_windowBackgroundWhiteBlueText);
        valueView.setGravity(end() | Gravity.CENTER_VERTICAL);
        // The value wraps its width, sits at the row's end and fills the row's height, so its
        // gravity centres it vertically.
        addView(valueView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT, end() | Gravity.TOP, 21, 0, 21, 0));
        textView = text(context, 16, Theme.key_windowBackgroundWhiteBlackText);
        // Added after the value so it draws on top. The 110 end margin keeps room for the value,
        // and the RTL ternaries swap left and right so that room stays at the end.
        addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, start() | Gravity.TOP, LocaleController.isRTL ? 110 : 21, 0, LocaleController.isRTL ? 21 : 110, 0));
    }

    public void setTextAndValue(CharSequence text, CharSequence value, boolean divider) {
        textView.setText(text);
        valueView.setText(value);
        setDivider(divider);
    }
}
