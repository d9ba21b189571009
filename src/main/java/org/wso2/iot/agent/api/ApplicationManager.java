package org.wso2.iot.agent.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import org.wso2.iot.agent.beans.DeviceAppInfo;

/**
 * Lists the installed apps and builds the status receiver of an install session.
 */
public class ApplicationManager {

    private final Context context;
    private final PackageManager packageManager;

    public ApplicationManager(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
    }

    /**
     * @return Installed apps by package name.
     */
    public Map<String, DeviceAppInfo> getInstalledApps() {
        return getInstalledAppsWithPermission(null);
    }

    /**
     * @param permission Permission to check, or null to skip the check.
     * @return Installed apps by package name, each marked with whether it holds the permission.
     */
    public Map<String, DeviceAppInfo> getInstalledAppsWithPermission(String permission) {
        Map<String, DeviceAppInfo> apps = new HashMap<>();
        // Flag 0 lists every installed app without extra metadata.
        for (ApplicationInfo info : packageManager.getInstalledApplications(0)) {
            DeviceAppInfo app = new DeviceAppInfo();
            app.setPackagename(info.packageName);
            app.setAppname(packageManager.getApplicationLabel(info).toString());
            // With a null permission, every app is marked as not granted.
            app.setPermissionGranted(permission != null && packageManager.checkPermission(permission,
                    info.packageName) == PackageManager.PERMISSION_GRANTED);
            // Keyed by package name, so each package appears once.
            apps.put(info.packageName, app);
        }
        return apps;
    }

    /**
     * The installer sends the session's status as a broadcast with this action to this app.
     */
    public static IntentSender createIntentSender(Context context, String action, int sessionId,
                                                  String packageName) {
        Intent intent = new Intent(action);
        // The explicit package keeps the status broadcast inside this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName);
        // The installer fills in the status extras, so the intent must stay mutable.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // From Android 12 on, a PendingIntent must declare its mutability, or creating it throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        // The session id is the request code, so each session gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier one with the same id.
        return PendingIntent.getBroadcast(context, sessionId, intent, flags).getIntentSender();
    }
}
