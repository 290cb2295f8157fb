/*
 * Builds a dialog with a rounded white window in one of two ways. The first is a spinner-only
 * style chosen in the constructor; the second is a title, a message and buttons set through
 * Builder. Builder writes into the dialog's private fields, and create lays them out in
 * buildContent, so later setter calls show only after another create. Each button runs its
 * listener and then dismisses the dialog.
 */
package org.telegram.ui.ActionBar;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

/** A dialog: a spinner (progress style 3) or a title, a message and up to two buttons. */
public class AlertDialog extends Dialog {

    private CharSequence title;
    private CharSequence message;
    private CharSequence positiveText, negativeText;
    private DialogInterface.OnClickListener positiveListener, negativeListener;

    /**
     * Only progressStyle 3 fills content here. Any other value leaves the dialog empty until
     * buildContent runs, which only Builder.create calls.
     */
    public AlertDialog(Context context, int progressStyle) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        // When getWindow returns null, the rounded background is skipped.
        if (window != null) {
            window.setBackgroundDrawable(Theme.createRoundRectDrawable(dp(10), Theme.getColor(Theme.key_windowBackgroundWhite)));
        }
        if (progressStyle == 3) {
            FrameLayout frame = new FrameLayout(context);
            frame.addView(new ProgressBar(context), LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER, 20, 20, 20, 20));
            setContentView(frame);
        }
    }

    public void setCanCancel(boolean value) {
        // Both the back key and touches outside follow the same value.
        setCancelable(value);
        setCanceledOnTouchOutside(value);
    }

    private void buildContent() {
        Context context = getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(24), dp(20), dp(24), dp(8));
        // The title and message are each optional. A null one adds no view, so a dialog with only
        // a message starts with the message.
        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTypeface(AndroidUtilities.bold());
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
            layout.addView(titleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 0, 0, 12));
        }
        if (message != null) {
            TextView messageView = new TextView(context);
            messageView.setText(message);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            messageView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
            layout.addView(messageView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 0, 0, 8));
        }
        // The button row is added even when both texts are null, leaving an empty row.
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        // Negative is added before positive, so with END gravity the positive button ends up
        // rightmost.
        addButton(buttons, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
        addButton(buttons, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
        layout.addView(buttons, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        setContentView(layout);
    }

    /** A button runs its listener, if any, and closes the dialog. */
    private void addButton(LinearLayout buttons, CharSequence text, DialogInterface.OnClickListener listener, int which) {
        // Null text adds no button, and its listener is never used.
        if (text == null) {
            return;
        }
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTypeface(AndroidUtilities.bold());
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        button.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText));
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(12), 0, dp(12), 0);
        button.setBackground(Theme.createRadSelectorDrawable(Theme.getColor(Theme.key_listSelector), dp(6), dp(6)));
        button.setOnClickListener(v -> {
            // The listener runs while the dialog is still showing. dismiss follows even when there
            // is no listener.
            if (listener != null) {
                listener.onClick(this, which);
            }
            dismiss();
        });
        buttons.addView(button, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 40));
    }

    public static class Builder {

        private final AlertDialog dialog;

        public Builder(Context context) {
            // Style 0 adds no spinner, so all content comes from create.
            dialog = new AlertDialog(context, 0);
        }

        public Builder setTitle(CharSequence title) {
            dialog.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            dialog.message = message;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.positiveText = text;
            dialog.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.negativeText = text;
            dialog.negativeListener = listener;
            return this;
        }

        public AlertDialog create() {
            // Each call rebuilds the content from the current fields and replaces the previous
            // content view.
            dialog.buildContent();
            return dialog;
        }
    }
}
