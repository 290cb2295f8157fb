package org.telegram.messenger;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import org.telegram.messenger.billing.BazaarReceiptQueue;
import org.telegram.thecat.TheCatServers;

public class ApplicationLoader extends Application {

    /** The dev-server build connects to the development server; this build does not. */
    private static final boolean DEV_SERVER_BUILD = false;

    @SuppressLint("StaticFieldLeak")
    public static volatile Context applicationContext;
    public static volatile ApplicationLoader applicationLoaderInstance;

    public static boolean isDevServerBuildStatic() {
        return DEV_SERVER_BUILD;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        applicationLoaderInstance = this;

        for (int a = 0; a < UserConfig.MAX_ACCOUNT_COUNT; a++) {
            if (UserConfig.getInstance(a).isClientActivated()) {
                TheCatServers.applyStoredServerToAccount(a);
                MessagesController.getInstance(a).loadAppConfig();
            }
        }
        TheCatServers.startCatNetResolution();
        BazaarReceiptQueue.scheduleAutoFlush();
    }
}
