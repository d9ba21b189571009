package org.wso2.iot.agent.utils;

import okhttp3.OkHttpClient;

/**
 * The one OkHttpClient the agent shares.
 */
public class OkHttpSingleton {
    private static OkHttpSingleton instance;
    private final OkHttpClient client = new OkHttpClient();

    public static synchronized OkHttpSingleton getInstance() {
        if (instance == null) {
            instance = new OkHttpSingleton();
        }
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }
}
