package com.android.installreferrer.api;

/** Test double of the install-referrer library's listener: the two callbacks its client makes. */
public interface InstallReferrerStateListener {
  void onInstallReferrerSetupFinished(int responseCode);

  void onInstallReferrerServiceDisconnected();
}
