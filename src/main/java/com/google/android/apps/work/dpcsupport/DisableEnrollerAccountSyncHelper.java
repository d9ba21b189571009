/*
 * Turns off automatic sync for each pairing of an enroller account with a sync adapter registered
 * for the enroller account type.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;

/**
 * Turns off sync of the enroller accounts, which are removed later in the preparation.
 */
class DisableEnrollerAccountSyncHelper {

  private final Context context;

  DisableEnrollerAccountSyncHelper(Context context) {
    this.context = context;
  }

  void disableSyncIfNecessary() {
    Account[] accounts = AccountManager.get(context)
        .getAccountsByType(EnrollerAccountRemover.ENROLLER_ACCOUNT_TYPE);
    SyncAdapterType[] syncAdapters = ContentResolver.getSyncAdapterTypes();
    // Without enroller accounts or without any sync adapters there is nothing to turn off.
    if (accounts.length == 0 || syncAdapters == null) {
      return;
    }
    // Adapters of other account types are skipped; for example 2 enroller accounts and 1 matching
    // adapter give 2 setSyncAutomatically calls on that adapter's authority.
    for (SyncAdapterType syncAdapter : syncAdapters) {
      if (!EnrollerAccountRemover.ENROLLER_ACCOUNT_TYPE.equals(syncAdapter.accountType)) {
        continue;
      }
      for (Account account : accounts) {
        ContentResolver.setSyncAutomatically(account, syncAdapter.authority, false);
      }
    }
  }
}
