package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

/**
 * Removes the accounts the setup wizard added to enroll the device.
 */
class EnrollerAccountRemover {

  static final String ENROLLER_ACCOUNT_TYPE = "com.google.android.gms.auth.enroller";

  private final Context context;

  EnrollerAccountRemover(Context context) {
    this.context = context;
  }

  // True when no enroller account is left. Blocks, so call it off the main thread.
  boolean removeEnrollerAccounts() {
    AccountManager accountManager = AccountManager.get(context);
    for (Account account : accountManager.getAccountsByType(ENROLLER_ACCOUNT_TYPE)) {
      try {
        // getResult blocks until the account manager answers. The first account left stops the
        // loop, and later accounts are not tried.
        if (!accountManager.removeAccount(account, null, null).getResult()) {
          Log.e("dpcsupport", "Enroller account not removed.");
          return false;
        }
      } catch (Exception e) {
        Log.e("dpcsupport", "Failed to remove enroller account.", e);
        return false;
      }
    }
    // Also true when there was no enroller account.
    return true;
  }
}
