package org.telegram.ui.Cells;

import android.content.Context;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.TextView;

import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * A check box before a line of text, with an optional value at the other side; the row itself
 * takes the tap. Type 1 is the settings list's look, the one the app has.
 */
public class CheckBoxCell extends RowCell {

    private final CheckBox checkBox;
    private final TextView textView;
    private final TextView valueView;

    public CheckBoxCell(Context context, int type) {
        super(context, 50);
        checkBox = new CheckBox(context);
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        addView(checkBox, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, start() | Gravity.CENTER_VERTICAL, 14, 0, 14, 0));
        valueView = text(context, 16, Theme.key_windowBackgroundWhiteBlueText);
        valueView.setGravity(end() | Gravity.CENTER_VERTICAL);
        addView(valueView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT, end() | Gravity.TOP, 21, 0, 21, 0));
        textView = text(context, 16, Theme.key_windowBackgroundWhiteBlackText);
        addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, start() | Gravity.TOP, LocaleController.isRTL ? 80 : 64, 0, LocaleController.isRTL ? 64 : 80, 0));
    }

    public void setText(CharSequence text, CharSequence value, boolean checked, boolean divider) {
        textView.setText(text);
        valueView.setText(value);
        checkBox.setChecked(checked);
        setDivider(divider);
    }
}
