package com.android.installreferrer.api;

import android.content.Context;

/**
 * Test double of the install-referrer library's client, so that the SDK's reflective lookup finds
 * the library. Its setup answers OK (0) at once, and it hands out {@link #referrer}.
 */
public class InstallReferrerClient {
  /** What the store recorded for this install; tests set it. */
  public static String referrer;

  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  public static final class Builder {
    public InstallReferrerClient build() {
      return new InstallReferrerClient();
    }
  }

  public void startConnection(InstallReferrerStateListener listener) {
    listener.onInstallReferrerSetupFinished(0);
  }

  public ReferrerDetails getInstallReferrer() {
    return new ReferrerDetails(referrer);
  }

  public void endConnection() {}
}
