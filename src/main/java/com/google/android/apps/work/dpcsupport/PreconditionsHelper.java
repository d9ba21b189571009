package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * Checks what the host app's manifest declares.
 */
class PreconditionsHelper {

  private final Context context;

  PreconditionsHelper(Context context, ComponentName admin,
                      DevicePolicyManagerHelper devicePolicyManagerHelper) {
    this.context = context;
  }

  // True when the manifest requests every one of the permissions.
  boolean ensureHasPermissions(String[] permissions) {
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(
          context.getPackageName(), PackageManager.GET_PERMISSIONS);
      if (info.requestedPermissions == null) {
        // A manifest that requests no permissions satisfies only an empty list.
        return permissions.length == 0;
      }
      // Exact string match; order and duplicates in either list do not matter.
      return Arrays.asList(info.requestedPermissions).containsAll(Arrays.asList(permissions));
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  // True when the manifest declares the service, enabled or not.
  boolean ensureHasService(String className) {
    try {
      context.getPackageManager().getServiceInfo(new ComponentName(context, className),
          PackageManager.MATCH_DISABLED_COMPONENTS);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }
}
