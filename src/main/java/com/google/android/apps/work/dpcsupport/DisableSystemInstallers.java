/*
 * Keeps the installers passed to it hidden across calls, storing in the dpcsupport preferences the
 * names it last hid, so a later call can unhide the ones dropped from the list.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Hides installer apps named by the caller, and unhides those it hid before that are no longer
 * named.
 */
class DisableSystemInstallers {

  static final String PREFERENCES = "dpcsupport";
  private static final String KEY_HIDDEN_INSTALLERS = "hiddenInstallers";

  private final Context context;
  private final ComponentName admin;

  DisableSystemInstallers(Context context, ComponentName admin) {
    this.context = context;
    this.admin = admin;
  }

  void cleanUpBlacklistedInstallers(List<String> installers) {
    DevicePolicyManager devicePolicyManager =
        (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    SharedPreferences preferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    Set<String> hidden = new HashSet<>();
    // A name stored last time but absent now is unhidden; for example stored {A, B} and list [B,
    // C] unhide A, hide B and C, and store {B, C} if both hides succeed.
    for (String installer : preferences.getStringSet(KEY_HIDDEN_INSTALLERS, new HashSet<>())) {
      if (!installers.contains(installer)) {
        devicePolicyManager.setApplicationHidden(admin, installer, false);
      }
    }
    for (String installer : installers) {
      if (devicePolicyManager.setApplicationHidden(admin, installer, true)) {
        hidden.add(installer);
      }
    }
    // Only names whose hide call returned true are stored; an empty list unhides everything stored
    // and saves an empty set.
    preferences.edit().putStringSet(KEY_HIDDEN_INSTALLERS, hidden).apply();
  }
}
