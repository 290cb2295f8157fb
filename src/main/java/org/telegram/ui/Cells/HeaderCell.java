package org.telegram.ui.Cells;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/** A section's title in the accent colour. */
public class HeaderCell extends RowCell {

    private final TextView textView;

    public HeaderCell(Context context) {
        super(context, 46);
        textView = text(context, 15, Theme.key_windowBackgroundWhiteBlueText);
        textView.setTypeface(AndroidUtilities.bold());
        textView.setGravity(start() | Gravity.BOTTOM);
        addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP, 21, 0, 21, 10));
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }
}
