/*
 * Full-screen lock that names the lock type passed in DEVICE_LOCK_TYPE, pins itself in lock task
 * mode when permitted, and cannot be left with back. A receiver for RESTRICTION_LOCK_UPDATE and
 * airplane mode changes re-runs checkRestrictions on each broadcast. That check removes the
 * airplane mode entry from the stored restriction set once airplane mode is off. Only when the set
 * becomes empty does it clear the lock flags, leave lock task and finish.
 */
package org.wso2.iot.agent.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import org.wso2.iot.agent.R;
import org.wso2.iot.agent.utils.CommonUtils;
import org.wso2.iot.agent.utils.Preference;

import java.util.Set;

/**
 * Lock screen shown while a device restriction is violated (airplane mode turned on against the
 * policy); it closes once the restriction is satisfied again.
 */
public class RestrictionLock extends Activity {
    private static final String TAG = "RestrictionLock";
    private static final String AIRPLANE_MODE_RESTRICTION = "DISALLOW_AIRPLANE_MODE";

    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkRestrictions();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restriction_lock);
        TextView message = findViewById(R.id.restriction_lock_message);
        message.setText(getString(R.string.restriction_lock_message, getIntent().getStringExtra("DEVICE_LOCK_TYPE")));
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (devicePolicyManager.isLockTaskPermitted(getPackageName())) {
            startLockTask();
        }
        IntentFilter filter = new IntentFilter("RESTRICTION_LOCK_UPDATE");
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        // Registered in onCreate and unregistered in onDestroy, so the receiver lives exactly as
        // long as the activity.
        registerReceiver(updateReceiver, filter);
    }

    /**
     * Lifts the airplane mode restriction once airplane mode is off; the flags are cleared and the
     * lock closes when no restriction is left.
     */
    private void checkRestrictions() {
        // While airplane mode is still on, nothing changes and the lock stays.
        if (CommonUtils.isAirplaneModeOn(this)) {
            return;
        }
        Set<String> restrictions = Preference.getStringSet(this, "DEVICE_LOCK_RESTRICTION_SET");
        // Only the airplane mode entry is lifted here: a set holding DISALLOW_AIRPLANE_MODE and
        // one other restriction shrinks to that other one, is saved, and the lock screen remains.
        restrictions.remove(AIRPLANE_MODE_RESTRICTION);
        Preference.putStringSet(this, "DEVICE_LOCK_RESTRICTION_SET", restrictions);
        if (restrictions.isEmpty()) {
            Preference.putBoolean(this, "IS_RESTRICTION_LOCK_ENABLED", false);
            Preference.putBoolean(this, "LOCATION_LOCK_ENABLED", false);
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // stopLockTask is only called when a lock task is active, because startLockTask is
            // skipped when it is not permitted.
            if (activityManager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE) {
                stopLockTask();
            }
            Log.d(TAG, "restriction lock closed");
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The lock screen stays until the restriction is satisfied.
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(updateReceiver);
        super.onDestroy();
    }
}
