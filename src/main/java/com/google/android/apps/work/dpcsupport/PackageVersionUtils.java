/*
 * Reads installed version codes from PackageManager and compares them with fixed minimums or a
 * caller's preferred version. A missing package reads as -1, so it fails every check.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Installed state and versions of Play Store and Play Services.
 */
class PackageVersionUtils {

  static final String PLAY_STORE_PACKAGE = "com.android.vending";
  static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";
  /** Oldest versions that support managed Google Play accounts. */
  static final long MIN_PLAY_STORE_VERSION = 80_798_000;
  static final long MIN_PLAY_SERVICES_VERSION = 11_200_000;

  private final Context context;

  PackageVersionUtils(Context context) {
    this.context = context;
  }

  boolean isPlayStoreInstalled() {
    return getVersion(PLAY_STORE_PACKAGE) >= 0;
  }

  boolean isPlayServicesInstalled() {
    return getVersion(PLAY_SERVICES_PACKAGE) >= 0;
  }

  boolean isPlayStoreUpToDate(long preferredVersion) {
    // The bar is the larger of the preferred version and the minimum, so a preferred 0 checks
    // against MIN_PLAY_STORE_VERSION, while a preferred version above it raises the bar.
    return getVersion(PLAY_STORE_PACKAGE) >= Math.max(preferredVersion, MIN_PLAY_STORE_VERSION);
  }

  boolean isPlayServicesUpToDate(long preferredVersion) {
    return getVersion(PLAY_SERVICES_PACKAGE)
        >= Math.max(preferredVersion, MIN_PLAY_SERVICES_VERSION);
  }

  boolean isPlayStoreVersionCompatible() {
    return getVersion(PLAY_STORE_PACKAGE) >= MIN_PLAY_STORE_VERSION;
  }

  boolean isPlayServicesVersionCompatible() {
    return getVersion(PLAY_SERVICES_PACKAGE) >= MIN_PLAY_SERVICES_VERSION;
  }

  // The installed version code, -1 when the package is missing.
  private long getVersion(String packageName) {
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
      // From Android P the long version code is read, which includes the major version; older
      // releases expose only the int versionCode.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
          ? info.getLongVersionCode() : info.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      return -1;
    }
  }
}
