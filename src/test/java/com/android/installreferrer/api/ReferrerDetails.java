package com.android.installreferrer.api;

/** Test double of the install-referrer library's answer. */
public final class ReferrerDetails {
  private final String installReferrer;

  ReferrerDetails(String installReferrer) {
    this.installReferrer = installReferrer;
  }

  public String getInstallReferrer() {
    return installReferrer;
  }
}
