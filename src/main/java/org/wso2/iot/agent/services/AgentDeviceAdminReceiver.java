/*
 * Device admin receiver for the agent; other code uses its component name when calling
 * DevicePolicyManager. When profile provisioning completes, it reads the token, server address and
 * ownership from the admin extras. If the agent is profile owner, it enables the work profile. It
 * then hands off to GoogleActivationActivity when the extras' enterprise flag is set or ownership
 * is fully managed or dedicated, and otherwise to the enrollment service. Both targets receive the
 * same three extras.
 */
package org.wso2.iot.agent.services;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;
import android.util.Log;

import org.wso2.iot.agent.activities.GoogleActivationActivity;

/**
 * The agent's device admin. When managed provisioning completes it enrolls with the values the
 * provisioning carried in its admin extras bundle.
 */
public class AgentDeviceAdminReceiver extends DeviceAdminReceiver {
    private static final String TAG = "AgentDeviceAdminReceiver";

    /**
     * Only the package name of the context goes into the component name, so any context of this
     * app gives the same result.
     */
    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), AgentDeviceAdminReceiver.class);
    }

    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        PersistableBundle extras = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        String token = extras.getString("android.app.extra.token");
        String serverIp = extras.getString("android.app.extra.serverIp");
        String ownership = extras.getString("android.app.extra.defaultOwner");
        Log.i(TAG, "Provisioning complete for " + ownership);

        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = getComponentName(context);
        if (devicePolicyManager.isProfileOwnerApp(context.getPackageName())) {
            // A new work profile stays hidden until its owner enables it.
            devicePolicyManager.setProfileEnabled(admin);
        }

        // Google-managed setups continue with Google activation; the others enroll with the token.
        boolean googleActivation = extras.getBoolean("GOOGLE_ENTERPRISE_ENABLED")
                || "FULLY_MANAGED".equals(ownership) || "DEDICATED_DEVICE".equals(ownership);
        // Built once, so the three extras are added in one place for both targets.
        Intent next;
        if (googleActivation) {
            next = new Intent(context, GoogleActivationActivity.class);
            // A receiver has no activity task of its own, so the activity must start in a new
            // task.
            next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            next = new Intent("io.telvelia.iot.agent.enrollment.START_SERVICE");
            // Setting the package makes the action-based intent explicit, which startService
            // requires for service intents.
            next.setPackage("io.telvelia.iot.agent");
        }
        next.putExtra("android.app.extra.token", token);
        next.putExtra("android.app.extra.serverIp", serverIp);
        next.putExtra("android.app.extra.defaultOwner", ownership);
        if (googleActivation) {
            context.startActivity(next);
        } else {
            context.startService(next);
        }
    }
}
