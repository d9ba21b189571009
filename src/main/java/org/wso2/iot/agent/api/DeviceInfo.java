/*
 * Reads the device's IMEI through the telephony service, keeping only the Context it is given.
 * getIMEI returns null instead of throwing in each failure case it checks: no telephony service,
 * the phone-state permission not granted on API 23 and above, or a SecurityException from the
 * read. On API 26 and above it calls getImei; below that it calls the older getDeviceId.
 */
package org.wso2.iot.agent.api;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Reads the device's identifiers.
 */
public class DeviceInfo {
    private static final String TAG = DeviceInfo.class.getSimpleName();
    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    /**
     * The IMEI, or null without the phone permission or a phone.
     */
    public String getIMEI() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)) {
            return null;
        }
        try {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? telephonyManager.getImei() : telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            Log.w(TAG, "IMEI not readable", e);
            return null;
        }
    }
}
