package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.auth.account.WorkAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.TimeUnit;

/**
 * Calls the Play Services work account API; overridden by tests, which run without Play Services.
 */
class WorkAccountApiHelper {

  /**
   * Upper bound on the wait for Play Services to answer.
   */
  static final long TIMEOUT_SECONDS = 30;

  private final Context context;

  WorkAccountApiHelper(Context context) {
    this.context = context;
  }

  // True when Play Services set the work authenticator. Blocks, so call it off the main thread.
  boolean setWorkAuthenticatorEnabled(boolean enabled) {
    // Checked first, so no client is created when Play Services can't be used.
    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        != ConnectionResult.SUCCESS) {
      Log.e("dpcsupport", "Play Services unavailable.");
      return false;
    }
    try {
      // A failed task, a timeout or an interruption all throw here and give false.
      Tasks.await(WorkAccount.getClient(context).setWorkAuthenticatorEnabled(enabled),
          TIMEOUT_SECONDS, TimeUnit.SECONDS);
      return true;
    } catch (Exception e) {
      Log.e("dpcsupport", "Failed to set work authenticator.", e);
      return false;
    }
  }
}
