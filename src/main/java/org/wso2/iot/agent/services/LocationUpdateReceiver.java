package org.wso2.iot.agent.services;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.wso2.iot.agent.AgentLogSender;

/**
 * Receives location updates and logs them.
 */
public class LocationUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        if (location != null) {
            AgentLogSender.log(context, "Location: " + location.getLatitude() + ", " + location.getLongitude());
        }
    }

    /**
     * Returns the device admin receiver component, as AirplaneModeChangeReceiver does.
     */
    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), AgentDeviceAdminReceiver.class);
    }
}
