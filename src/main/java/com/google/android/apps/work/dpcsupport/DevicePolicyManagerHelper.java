/*
 * Asks DevicePolicyManager whether this app's own package is the device owner or the profile
 * owner, one query per question.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

/**
 * Tells whether this app owns the device or the profile.
 */
class DevicePolicyManagerHelper {

  private final Context context;
  private final DevicePolicyManager devicePolicyManager;

  DevicePolicyManagerHelper(Context context) {
    this.context = context;
    devicePolicyManager =
        (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
  }

  boolean isDeviceOwner() {
    return devicePolicyManager.isDeviceOwnerApp(context.getPackageName());
  }

  boolean isProfileOwner() {
    return devicePolicyManager.isProfileOwnerApp(context.getPackageName());
  }

  /**
   * Device owner is checked first, so the profile owner query runs only when that answer is false.
   */
  boolean isDeviceOrProfileOwner() {
    return isDeviceOwner() || isProfileOwner();
  }
}
