/*
 * Turns managed configuration proxying on or off for a given admin component by delegating to
 * ManagedConfigurationsProxyHandler. Enabling first checks with PreconditionsHelper that the proxy
 * service is declared in the manifest; disabling does no such check.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

/**
 * Class that provides support for GRUCs.
 */
public class ManagedConfigurationsSupport {

  private static final String MANAGED_CONFIGURATIONS_PROXY_SERVICE =
      "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxy";

  private final Context context;
  private final ComponentName adminComponent;

  /**
   * Null arguments are rejected here instead of failing on later use.
   */
  public ManagedConfigurationsSupport(Context context, ComponentName adminComponent) {
    if (context == null) {
      throw new NullPointerException("Context cannot be null");
    }
    if (adminComponent == null) {
      throw new NullPointerException("Admin component cannot be null");
    }
    this.context = context;
    this.adminComponent = adminComponent;
  }

  /**
   * Enable support for GRUCs.
   */
  public void enableManagedConfigurations() {
    PreconditionsHelper preconditionsHelper =
        new PreconditionsHelper(context, adminComponent, new DevicePolicyManagerHelper(context));
    // A missing service is both logged and thrown as IllegalStateException, so enable is never
    // called in that case.
    if (!preconditionsHelper.ensureHasService(MANAGED_CONFIGURATIONS_PROXY_SERVICE)) {
      Log.e("dpcsupport",
          String.format("Missing service %s in manifest.", MANAGED_CONFIGURATIONS_PROXY_SERVICE));
      throw new IllegalStateException(
          String.format("Missing service %s in manifest.", MANAGED_CONFIGURATIONS_PROXY_SERVICE));
    }
    ManagedConfigurationsProxyHandler.enable(context, adminComponent);
  }

  /**
   * Disable support for GRUCs.
   */
  public void disableManagedConfigurations() {
    // Needs only the context; the admin component is not passed.
    ManagedConfigurationsProxyHandler.disable(context);
  }
}
