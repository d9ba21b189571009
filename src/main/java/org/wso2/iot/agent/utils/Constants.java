package org.wso2.iot.agent.utils;

import android.Manifest;

/**
 * Server paths and enrollment settings of the agent.
 */
public class Constants {
    /** The server's device path; a device's own path is this followed by its id. */
    public static final String DEVICE_ENDPOINT = "/api/devices/";
    /** Issues an access token for a user's credentials. */
    public static final String TOKEN_ENDPOINT = "/api/token";
    /** The licence text and the server's enrollment settings. */
    public static final String LICENSE_ENDPOINT = "/api/license";
    /** Under a device's path: the operations queued for it. */
    public static final String PENDING_OPERATIONS = "/pending-operations";
    /** Under a device's path: the WebSocket the device reports operation results on. */
    public static final String WEBSOCKET = "/ws";

    /*
     * Enrollment settings: with an ownership set, QRScanActivity enrolls with these credentials
     * instead of scanning a code.
     */
    public static String DEFAULT_HOSTNAME = null;
    public static String DEFAULT_OWNERSHIP = null;
    public static String DEFAULT_TENANT = null;
    public static String DEFAULT_USERNAME = null;
    public static String DEFAULT_PASSWORD = null;

    /** The runtime permissions the agent asks for and grants itself as device owner. */
    public static final String[] ANDROID_COSU_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA
    };
}
