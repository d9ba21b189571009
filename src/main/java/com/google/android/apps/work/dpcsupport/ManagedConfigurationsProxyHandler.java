/*
 * Stores the admin component in the shared dpcsupport preferences and toggles the
 * ManagedConfigurationsProxy component, whose handler reads the admin back through getAdmin.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Turns the ManagedConfigurationsProxy service on and off, keeping the admin it acts for.
 */
class ManagedConfigurationsProxyHandler {

  private static final String KEY_ADMIN = "managedConfigurationsAdmin";

  static void enable(Context context, ComponentName admin) {
    // Stored before the component is enabled, so the service finds the admin as soon as it can be
    // bound; disable leaves the stored value in place.
    context.getSharedPreferences(DisableSystemInstallers.PREFERENCES, Context.MODE_PRIVATE)
        .edit().putString(KEY_ADMIN, admin.flattenToString()).apply();
    setEnabled(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
  }

  static void disable(Context context) {
    setEnabled(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
  }

  // The admin stored by enable, null before.
  static ComponentName getAdmin(Context context) {
    String admin = context.getSharedPreferences(DisableSystemInstallers.PREFERENCES,
        Context.MODE_PRIVATE).getString(KEY_ADMIN, null);
    return admin == null ? null : ComponentName.unflattenFromString(admin);
  }

  private static void setEnabled(Context context, int state) {
    // DONT_KILL_APP keeps the app's process running while the component state changes.
    context.getPackageManager().setComponentEnabledSetting(
        new ComponentName(context, ManagedConfigurationsProxy.class), state,
        PackageManager.DONT_KILL_APP);
  }
}
