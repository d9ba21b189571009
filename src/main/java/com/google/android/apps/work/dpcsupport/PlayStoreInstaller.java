/*
 * Writes the given stream into a new full-install PackageInstaller session for Play Store and
 * registers a receiver for its own completion action. It then commits with a broadcast
 * PendingIntent aimed at that receiver. The installer's status arrives on the background handler
 * and becomes onSuccess or PLAY_STORE_INSTALL_FAILED. An exception while creating, writing or
 * committing fails at once, with the exception attached.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Error;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs a Play Store package through a PackageInstaller session (silent for a device owner).
 */
class PlayStoreInstaller {

  static final String ACTION_INSTALL_COMPLETE =
      "com.google.android.apps.work.dpcsupport.PLAY_STORE_INSTALL_COMPLETE";

  private final Context context;
  private final Handler backgroundHandler;

  PlayStoreInstaller(Context context, ComponentName admin, Handler backgroundHandler) {
    this.context = context;
    this.backgroundHandler = backgroundHandler;
  }

  void installPlayStore(InputStream stream, final WorkingEnvironmentCallback callback) {
    PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    params.setAppPackageName(PackageVersionUtils.PLAY_STORE_PACKAGE);
    try {
      int sessionId = packageInstaller.createSession(params);
      PackageInstaller.Session session = packageInstaller.openSession(sessionId);
      // Try-with-resources closes both the session stream and the caller's input stream; a length
      // of -1 means the size is not known in advance.
      try (OutputStream out = session.openWrite("PlayStore", 0, -1); InputStream in = stream) {
        byte[] buffer = new byte[65536];
        int count;
        while ((count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
        }
        // fsync makes the written bytes durable before the session is committed.
        session.fsync(out);
      }
      // Registered before commit, so the result cannot arrive first. The receiver is not exported,
      // yet the PendingIntent still reaches it because it is sent with this app's identity.
      ContextCompat.registerReceiver(context, new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          context.unregisterReceiver(this);
          // A missing status counts as failure; the receiver unregisters on its first broadcast,
          // so only one result is reported.
          int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
              PackageInstaller.STATUS_FAILURE);
          if (status == PackageInstaller.STATUS_SUCCESS) {
            callback.onSuccess();
          } else {
            Log.e("dpcsupport", "Play Store install failed: "
                + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
            callback.onFailure(Error.PLAY_STORE_INSTALL_FAILED);
          }
        }
      }, new IntentFilter(ACTION_INSTALL_COMPLETE), null, backgroundHandler,
          ContextCompat.RECEIVER_NOT_EXPORTED);
      Intent intent = new Intent(ACTION_INSTALL_COMPLETE).setPackage(context.getPackageName());
      // From Android S a PendingIntent must declare its mutability, and this one is mutable so the
      // installer can add the status extras.
      int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
          ? PendingIntent.FLAG_MUTABLE : 0;
      // Using the session id as request code keeps each session's PendingIntent distinct.
      session.commit(PendingIntent.getBroadcast(context, sessionId, intent, flags)
          .getIntentSender());
      session.close();
    } catch (IOException | RuntimeException e) {
      Log.e("dpcsupport", "Play Store install failed.", e);
      callback.onFailure(Error.PLAY_STORE_INSTALL_FAILED, e);
    }
  }
}
