package org.wso2.iot.agent.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.wso2.iot.agent.utils.Preference;

/**
 * Marks a clock change, so the app usage policy restarts its periods from now on its next run.
 */
public class TimeChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only sets the flag; setAppDataUsage reads it to restart the periods and then clears it.
        Preference.putBoolean(context, "detectTimeChange", true);
    }
}
