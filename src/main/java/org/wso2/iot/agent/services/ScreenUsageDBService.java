package org.wso2.iot.agent.services;

import android.content.Context;

import java.util.HashMap;

import org.wso2.iot.agent.beans.ScreenUsageStatus;

/**
 * Store of per-app screen usage. Nothing records screen usage yet, so it holds none.
 */
public class ScreenUsageDBService {

    private static ScreenUsageDBService instance;

    private ScreenUsageDBService() {
    }

    /**
     * The context goes unused; the store keeps nothing.
     */
    public static synchronized ScreenUsageDBService getInstance(Context context) {
        if (instance == null) {
            instance = new ScreenUsageDBService();
        }
        return instance;
    }

    /**
     * @return Stored screen usage by package name.
     */
    public HashMap<String, ScreenUsageStatus> getAllAppUsage() {
        // A new empty map on each call, so a caller's changes do not reach later calls.
        return new HashMap<>();
    }
}
