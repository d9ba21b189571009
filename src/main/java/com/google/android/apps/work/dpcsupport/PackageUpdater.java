/*
 * Registers a receiver for the replacement of one package, then opens that package's Play Store
 * details page in a new task. The receiver reports success on the background handler and
 * unregisters itself. If Play Store cannot open the page, the receiver is removed and
 * PLAY_SERVICES_UPDATE_FAILED is reported.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Error;

/**
 * Asks Play Store to update a package; succeeds when the package is replaced.
 */
class PackageUpdater {

  private final Context context;
  private final Handler backgroundHandler;

  PackageUpdater(Context context, Handler backgroundHandler) {
    this.context = context;
    this.backgroundHandler = backgroundHandler;
  }

  void updatePackage(final WorkingEnvironmentCallback callback, final String packageName) {
    BroadcastReceiver replacedReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        context.unregisterReceiver(this);
        callback.onSuccess();
      }
    };
    IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REPLACED);
    // The package scheme plus a literal scheme-specific part match only the broadcast for this
    // package name, for example package:com.google.android.gms.
    filter.addDataScheme("package");
    filter.addDataSchemeSpecificPart(packageName, 0);
    // Registered before the page opens, so a replacement that finishes quickly is not missed.
    context.registerReceiver(replacedReceiver, filter, null, backgroundHandler);

    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
        .setPackage(PackageVersionUtils.PLAY_STORE_PACKAGE)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      context.startActivity(intent);
      // Half progress marks only that Play Store was opened.
      callback.onProgressChange(0.5f);
    } catch (ActivityNotFoundException e) {
      Log.e("dpcsupport", "Play Store can't update " + packageName, e);
      context.unregisterReceiver(replacedReceiver);
      callback.onFailure(Error.PLAY_SERVICES_UPDATE_FAILED);
    }
  }
}
