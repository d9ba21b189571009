/*
 * Receives managed configurations through a Messenger and applies them with DevicePolicyManager
 * for the admin stored by ManagedConfigurationsProxyHandler.enable. Every bind gets the same
 * binder, and messages are handled one at a time on the main thread.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

/**
 * Service Play binds to hand over a package's managed configuration, which is applied as that
 * package's application restrictions. Message data: {@link #EXTRA_PACKAGE_NAME} and
 * {@link #EXTRA_RESTRICTIONS}.
 */
public class ManagedConfigurationsProxy extends Service {

  public static final int MSG_SET_APPLICATION_RESTRICTIONS = 1;
  public static final String EXTRA_PACKAGE_NAME = "packageName";
  public static final String EXTRA_RESTRICTIONS = "restrictions";

  private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message message) {
      // Other message codes go to the default Handler behaviour and are not applied.
      if (message.what != MSG_SET_APPLICATION_RESTRICTIONS) {
        super.handleMessage(message);
        return;
      }
      // Message.getData creates an empty Bundle when none was set, so data is never null here.
      Bundle data = message.getData();
      ComponentName admin = ManagedConfigurationsProxyHandler.getAdmin(
          ManagedConfigurationsProxy.this);
      String packageName = data.getString(EXTRA_PACKAGE_NAME);
      // No reply is sent either way; a message with no stored admin or no package name is only
      // logged.
      if (admin == null || packageName == null) {
        Log.e("dpcsupport", "Managed configuration without admin or package.");
        return;
      }
      DevicePolicyManager devicePolicyManager =
          (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
      devicePolicyManager.setApplicationRestrictions(admin, packageName,
          data.getBundle(EXTRA_RESTRICTIONS));
    }
  });

  @Override
  public IBinder onBind(Intent intent) {
    return messenger.getBinder();
  }
}
