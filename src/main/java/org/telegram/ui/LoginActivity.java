/*
 * A fragment whose view, built in createView, is a single line saying whether e-mail sign-up is
 * on, over the white window background.
 */
package org.telegram.ui;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/** The login screen of an account; it tells whether the server offers sign-up by e-mail. */
public class LoginActivity extends BaseFragment {

    private boolean emailSignupEnabled;

    public LoginActivity() {
    }

    /** Logs in the given account instead of the selected one. */
    public LoginActivity(int account) {
        // currentAccount is BaseFragment's field; the no-argument constructor leaves it as
        // BaseFragment set it.
        currentAccount = account;
    }

    /**
     * Read only in createView, so set it before the view is built; later changes don't reach a
     * text already shown.
     */
    public void setEmailSignupEnabled(boolean enabled) {
        emailSignupEnabled = enabled;
    }

    @Override
    public View createView(Context context) {
        actionBar.setTitle(LocaleController.getString(R.string.LoginTitle));

        FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));

        TextView textView = new TextView(context);
        textView.setText(LocaleController.getString(emailSignupEnabled ? R.string.LoginEmailSignupOn : R.string.LoginEmailSignupOff));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        textView.setPadding(dp(24), dp(24), dp(24), dp(24));
        // Full width, and as tall as the text plus its 24 dp padding on each side.
        frame.addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        fragmentView = frame;
        return fragmentView;
    }
}
