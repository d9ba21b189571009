/*
 * Enables the Play Services work authenticator through WorkAccountApiHelper, but only when this
 * app is device or profile owner, and maps each outcome to an Error or null.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;

import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Error;

/**
 * Enables the work account authenticator of Play Services.
 */
class WorkAccountAuthenticatorEnabler {

  private final DevicePolicyManagerHelper devicePolicyManagerHelper;
  private final WorkAccountApiHelper workAccountApiHelper;

  WorkAccountAuthenticatorEnabler(Context context, ComponentName admin,
                                  DevicePolicyManagerHelper devicePolicyManagerHelper,
                                  WorkAccountApiHelper workAccountApiHelper) {
    this.devicePolicyManagerHelper = devicePolicyManagerHelper;
    this.workAccountApiHelper = workAccountApiHelper;
  }

  // Null on success, else the reason.
  Error enableWorkAuthenticator() {
    // The owner check comes first, so the blocking Play Services call is never made without device
    // or profile ownership.
    if (!devicePolicyManagerHelper.isDeviceOrProfileOwner()) {
      return Error.FAILED_PRECONDITION;
    }
    return workAccountApiHelper.setWorkAuthenticatorEnabled(true)
        ? null : Error.FAILED_TO_ENABLE_WORK_AUTHENTICATOR;
  }
}
