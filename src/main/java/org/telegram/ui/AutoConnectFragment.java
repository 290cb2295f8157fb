/*
 * onFragmentCreate points the target account at the built-in server and resumes its network.
 * createView then shows a non-cancellable progress dialog and polls the native connection state on
 * the main thread every 200ms. When the state reaches 3, the fragment asks the server for its app
 * config to learn whether email signup is enabled, then replaces itself with LoginActivity. After
 * 20 seconds without that state, a dialog offers to continue or go back, and the destroyed flag
 * stops the poll and late callbacks once the fragment is torn down.
 */
package org.telegram.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.thecat.TheCatServer;
import org.telegram.thecat.TheCatServers;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Applies the built-in server to the login account, shows a spinner while waiting for the
 * connection, then opens the login screen.
 */
public class AutoConnectFragment extends BaseFragment {

    /**
     * Account chosen by the caller, or -1, which targetAccount resolves to currentAccount each
     * time it is used.
     */
    private final int loginAccount;

    private AlertDialog progress;
    /**
     * Set in onFragmentDestroy and checked by the poll, the config callback and goToLogin, all of
     * which run on the main thread.
     */
    private boolean destroyed;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept so onFragmentDestroy can remove a poll still waiting in uiHandler.
     */
    private Runnable connectPoll;

    public AutoConnectFragment() {
        this.loginAccount = -1;
    }

    /**
     * @param account The account to log in, or `-1` to use the current account.
     */
    public AutoConnectFragment(int account) {
        this.loginAccount = account;
    }

    @Override
    public boolean onFragmentCreate() {
        // Records the built-in server's id for the account and applies the server to it, then asks
        // the account's ConnectionsManager to resume networking; createView waits on that
        // connection.
        int account = targetAccount();
        TheCatServer thecatServer = TheCatServers.thecatServer();
        TheCatServers.setServerForAccount(thecatServer.id, account);
        TheCatServers.applyServerToAccount(thecatServer, account);
        ConnectionsManager.getInstance(account).resumeNetworkMaybe();
        return true;
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(LocaleController.getString(R.string.AppName));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));

        ProgressBar progressBar = new ProgressBar(context);
        frame.addView(progressBar,
                LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT,
                        Gravity.CENTER));

        fragmentView = frame;

        // Polling starts only once the view exists, since it opens a dialog against the parent
        // activity.
        int account = targetAccount();
        TheCatServer thecatServer = TheCatServers.thecatServer();
        waitForConnection(account, thecatServer);
        return fragmentView;
    }

    @Override
    public void onFragmentDestroy() {
        // Removing the pending poll stops further checks, while destroyed also covers an
        // app-config reply that may still arrive later.
        destroyed = true;
        if (connectPoll != null) {
            uiHandler.removeCallbacks(connectPoll);
        }
        dismissDialog(progress);
        super.onFragmentDestroy();
    }

    private int targetAccount() {
        // E.g. loginAccount 2 gives account 2, while the default -1 gives whatever currentAccount
        // is at the time.
        return loginAccount >= 0 ? loginAccount : currentAccount;
    }

    private void waitForConnection(final int account, final TheCatServer thecatServer) {
        // The 20s deadline is measured from the start time on a clock that ignores wall-clock
        // changes.
        final long startTime = SystemClock.elapsedRealtime();

        progress = new AlertDialog(getParentActivity(), 3);
        progress.setCanCancel(false);
        showDialog(progress);

        connectPoll = new Runnable() {
            @Override
            public void run() {
                if (destroyed) return;

                int state = ConnectionsManager.native_getConnectionState(account);
                // Each run either proceeds on state 3, gives up once more than 20,000ms have
                // passed, or reposts itself 200ms later, so about 100 checks happen before the
                // failure dialog.
                if (state == 3) {
                    dismissDialog(progress);
                    checkEmailSignupAndGoToLogin(account, thecatServer);
                    return;
                }

                if (SystemClock.elapsedRealtime() - startTime > 20_000) {
                    // Give up waiting and let the user choose to continue to login or go back.
                    dismissDialog(progress);
                    showConnectFailed(thecatServer);
                    return;
                }

                uiHandler.postDelayed(this, 200);
            }
        };
        uiHandler.postDelayed(connectPoll, 200);
    }

    private void checkEmailSignupAndGoToLogin(final int account, final TheCatServer thecatServer) {
        // Asks the server through help.getAppConfig whether `email_signup_enabled` is set.
        TLRPC.TL_help_getAppConfig req = new TLRPC.TL_help_getAppConfig();
        req.hash = 0;
        // Sent with flags for an account that is not yet logged in, and the reply is handled on
        // the UI thread.
        ConnectionsManager.getInstance(account).sendRequest(req, (response, error) -> {
            AndroidUtilities.runOnUIThread(() -> {
                // Email signup defaults to false and stays false if the request fails, the reply
                // is not an app config, its config is not a JSON object, the key is absent, or its
                // value is not a boolean; only the first matching key is read.
                boolean emailSignupEnabled = false;
                if (response instanceof TLRPC.TL_help_appConfig) {
                    TLRPC.TL_help_appConfig cfg = (TLRPC.TL_help_appConfig) response;
                    if (cfg.config instanceof TLRPC.TL_jsonObject) {
                        TLRPC.TL_jsonObject obj = (TLRPC.TL_jsonObject) cfg.config;
                        for (TLRPC.TL_jsonObjectValue kv : obj.value) {
                            if ("email_signup_enabled".equals(kv.key) && kv.value instanceof TLRPC.TL_jsonBool) {
                                emailSignupEnabled = ((TLRPC.TL_jsonBool) kv.value).value;
                                break;
                            }
                        }
                    }
                }
                if (destroyed) return;
                goToLogin(thecatServer, emailSignupEnabled);
            });
        }, ConnectionsManager.RequestFlagEnableUnauthorized | ConnectionsManager.RequestFlagWithoutLogin | ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    private void showConnectFailed(final TheCatServer thecatServer) {
        // Without an attached activity no dialog can be built, so nothing is shown and the
        // fragment stays on its progress screen.
        if (getParentActivity() == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle("Connection failed");
        builder.setMessage("Couldn't establish a connection to " + thecatServer.name
                + ". You can continue to the login screen and keep trying, or go back.");
        // Continue skips the app-config check, so login opens with email signup off.
        builder.setPositiveButton("Continue", (dialog, which) -> goToLogin(thecatServer, false));
        builder.setNegativeButton("Back", (dialog, which) -> finishFragment());
        showDialog(builder.create());
    }

    private void goToLogin(TheCatServer thecatServer, boolean emailSignupEnabled) {
        if (destroyed) return;
        LoginActivity loginActivity;
        // A dedicated account is passed only when it differs from the selected one; -1 or the
        // selected account use the default constructor.
        if (loginAccount >= 0 && loginAccount != UserConfig.selectedAccount) {
            // Signup against a non-current account.
            loginActivity = new LoginActivity(loginAccount);
        } else {
            loginActivity = new LoginActivity();
        }
        loginActivity.setEmailSignupEnabled(emailSignupEnabled);
        presentFragment(loginActivity, true);
    }

    private void dismissDialog(AlertDialog dialog) {
        // Dismiss failures are swallowed, so teardown and the poll do not fail on a dialog whose
        // window is already gone.
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception ignored) {}
    }
}
