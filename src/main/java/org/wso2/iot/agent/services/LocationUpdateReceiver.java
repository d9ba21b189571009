package org.wso2.iot.agent.services;

import android.content.ComponentName;
import android.content.Context;

/**
 * Names the device admin component that the restriction lock sets its user restrictions for.
 */
public class LocationUpdateReceiver {

    /**
     * Returns the device admin receiver component, as AirplaneModeChangeReceiver does.
     */
    public static ComponentName getComponentName(Context context) {
        // The same component AgentDeviceAdminReceiver.getComponentName returns.
        return new ComponentName(context.getApplicationContext(), AgentDeviceAdminReceiver.class);
    }
}
