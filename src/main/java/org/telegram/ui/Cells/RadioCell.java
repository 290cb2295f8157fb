package org.telegram.ui.Cells;

import android.content.Context;
import android.view.Gravity;
import android.widget.RadioButton;
import android.widget.TextView;

import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/** One choice of a group: its text and a radio button showing whether it is the chosen one. */
public class RadioCell extends RowCell {

    private final TextView textView;
    private final RadioButton radioButton;

    public RadioCell(Context context) {
        super(context, 50);
        textView = text(context, 16, Theme.key_windowBackgroundWhiteBlackText);
        addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, start() | Gravity.TOP, LocaleController.isRTL ? 64 : 21, 0, LocaleController.isRTL ? 21 : 64, 0));
        radioButton = new RadioButton(context);
        radioButton.setClickable(false);
        radioButton.setFocusable(false);
        addView(radioButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, end() | Gravity.CENTER_VERTICAL, 14, 0, 14, 0));
    }

    public void setText(CharSequence text, boolean checked, boolean divider) {
        textView.setText(text);
        radioButton.setChecked(checked);
        setDivider(divider);
    }
}
