/*
 * Shows a setting's text with a switch at the row's end; setTextAndCheck fills in the text, the
 * switch state and the divider flag.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.view.Gravity;
import android.widget.Switch;
import android.widget.TextView;

import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/** A setting with a switch showing whether it is on; the row itself takes the tap. */
public class TextCheckCell extends RowCell {

    private final TextView textView;
    private final Switch checkView;

    public TextCheckCell(Context context) {
        super(context, 50);
        textView = text(context, 16, Theme.key_windowBackgroundWhiteBlackText);
        // The 80 end margin keeps the text clear of the switch. The RTL ternaries swap the left
        // and right values so that gap stays on the switch's side.
        addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, start() | Gravity.TOP, LocaleController.isRTL ? 80 : 21, 0, LocaleController.isRTL ? 21 : 80, 0));
        checkView = new Switch(context);
        // The switch takes neither taps nor focus, so a touch on it goes to the row, and its state
        // changes only through setChecked.
        checkView.setClickable(false);
        checkView.setFocusable(false);
        addView(checkView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, end() | Gravity.CENTER_VERTICAL, 21, 0, 21, 0));
    }

    public void setTextAndCheck(CharSequence text, boolean checked, boolean divider) {
        textView.setText(text);
        checkView.setChecked(checked);
        setDivider(divider);
    }
}
