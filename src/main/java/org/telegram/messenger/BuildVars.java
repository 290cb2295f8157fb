package org.telegram.messenger;

import android.content.pm.PackageManager;

public class BuildVars {

    /** Package of the Bazaar store app, which carries out the in-app purchases. */
    private static final String BAZAAR_PACKAGE = "com.farsitel.bazaar";

    public static boolean isBazaarAppInstalled() {
        try {
            ApplicationLoader.applicationContext.getPackageManager().getPackageInfo(BAZAAR_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
