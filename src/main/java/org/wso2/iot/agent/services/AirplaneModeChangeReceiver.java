/*
 * Reacts to a broadcast while a stored policy forbids airplane mode and airplane mode is on. If a
 * restriction lock is already active, it only asks that lock to refresh through a broadcast;
 * otherwise it locks the device. Locking pins lock-task packages and a safe-boot user restriction
 * on Lollipop and later, records the lock and its type in preferences, and starts the
 * RestrictionLock activity with the lock type as an extra.
 */
package org.wso2.iot.agent.services;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.UserManager;
import android.util.Log;
import android.widget.Toast;

import org.wso2.iot.agent.AgentLogSender;
import org.wso2.iot.agent.R;
import org.wso2.iot.agent.activities.RestrictionLock;
import org.wso2.iot.agent.utils.CommonUtils;
import org.wso2.iot.agent.utils.Preference;

/**
 * Listener class to check for airplane mode changes.
 */
public class AirplaneModeChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "AirplaneModeChangeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        AgentLogSender.log(context, "on received");
        // The key is checked first, so a device with no stored policy never locks; the lock
        // happens only when the policy is set and airplane mode is currently on.
        if (Preference.hasPreferenceKey(context, "DISALLOW_TURN_ON_AIRPLANE_MODE") &&
                Preference.getBoolean(context, "DISALLOW_TURN_ON_AIRPLANE_MODE") &&
                CommonUtils.isAirplaneModeOn(context)) {
            // When a lock is already shown, only the update broadcast is sent, so no second
            // RestrictionLock activity is started and the preferences are left as they are.
            if (Preference.getBoolean(context, "IS_RESTRICTION_LOCK_ENABLED")){
                context.sendBroadcast(new Intent("RESTRICTION_LOCK_UPDATE"));
            } else{
                Toast.makeText(context, R.string.toast_message_turn_off_airplane_mode, Toast.LENGTH_LONG).show();
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                // These DevicePolicyManager calls need API 21; on older releases the lock still
                // goes ahead with only the preference flags and the activity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    devicePolicyManager.setLockTaskPackages(
                            AgentDeviceAdminReceiver.getComponentName(context), new String[]{"io.telvelia.iot.agent"});
                    setUserRestriction(devicePolicyManager, LocationUpdateReceiver.getComponentName(context),
                            UserManager.DISALLOW_SAFE_BOOT, true);
                }
                Log.w(TAG, "Device Locked");
                Log.d(TAG, "airplane mode lock enabled");
                // The preferences are written before the activity starts, so the lock screen and
                // any later broadcast see the lock as enabled, with DISALLOW_AIRPLANE_MODE in its
                // restriction set.
                Preference.putBoolean(context, "IS_RESTRICTION_LOCK_ENABLED", true);
                Preference.upsertStringSet(context, "DEVICE_LOCK_RESTRICTION_SET", "DISALLOW_AIRPLANE_MODE");
                Preference.putBoolean(context, "LOCATION_LOCK_ENABLED", true);
                Intent restrictionLockIntent = new Intent(context, RestrictionLock.class);
                // NEW_TASK is required because the activity is started from a receiver's context
                // rather than from an activity.
                restrictionLockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                restrictionLockIntent.putExtra("DEVICE_LOCK_TYPE", "DISALLOW_AIRPLANE_MODE");
                context.startActivity(restrictionLockIntent);
            }
        }
    }
    /**
     * Builds the component of AgentDeviceAdminReceiver from the application context, not the
     * component of this receiver.
     */
    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), AgentDeviceAdminReceiver.class);
    }

    /**
     * Adds the restriction for the admin when enabled is true and clears it otherwise.
     */
    private void setUserRestriction(DevicePolicyManager devicePolicyManager, ComponentName admin, String
            key, boolean enabled) {
        if (enabled) {
            devicePolicyManager.addUserRestriction(admin, key);
        } else {
            devicePolicyManager.clearUserRestriction(admin, key);
        }
    }
}
