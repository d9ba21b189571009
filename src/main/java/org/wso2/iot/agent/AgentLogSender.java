package org.wso2.iot.agent;

import android.content.Context;
import android.util.Log;

public class AgentLogSender {
    /**
     * Logs the message under the simple class name of the context that sends it.
     */
    public static void log(Context context, String message) {
        // The tag follows the caller's class, so each screen or service logs under its own name.
        Log.i(context.getClass().getSimpleName(), message);
    }
}
