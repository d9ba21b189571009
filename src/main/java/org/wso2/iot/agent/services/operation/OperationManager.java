/*
 * Dispatches server operations by code to local effects, mostly by writing preferences that other
 * services read. Alternate installs are queued and the queue is restarted. The app usage policy is
 * stored, per-package start times are set and AppUsageTimeAlarmService is started. Chat messages
 * are appended to the stored chat list, and the airplane-mode flag is stored.
 * triggerAlternateDownloader starts a download and records the operation id that the install
 * result receiver later reads.
 */
package org.wso2.iot.agent.services.operation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.wso2.iot.agent.beans.AlternateAppInstall;
import org.wso2.iot.agent.beans.Message;
import org.wso2.iot.agent.beans.Operation;
import org.wso2.iot.agent.services.AppUsageTimeAlarmService;
import org.wso2.iot.agent.services.operation.util.AlternateAppInstaller;
import org.wso2.iot.agent.services.operation.util.FileDownloader;
import org.wso2.iot.agent.utils.Preference;

/**
 * Carries out the operations the server queues for this device. Codes it does not know are
 * ignored.
 */
public class OperationManager {

    private static final String TAG = OperationManager.class.getSimpleName();
    private final Context context;

    public OperationManager(Context context) {
        this.context = context;
    }

    /**
     * Carries out one operation by its code.
     */
    public void executeOperation(Operation operation) {
        switch (operation.getCode()) {
            case "APP_ALTERNATE_INSTALL":
                AlternateAppInstaller.putAlternateAppInstall(
                        AlternateAppInstaller.getAppInstallPayload(operation), context);
                AlternateAppInstaller.restartQueue(context);
                break;
            case "APP_USAGE_TIME_POLICY":
                // true marks a new policy, so every start time is reset to now.
                setAppDataUsage(String.valueOf(operation.getPayLoad()), true);
                break;
            case "CHAT":
                addAdminChatMessage(operation);
                break;
            case "DISALLOW_TURN_ON_AIRPLANE_MODE":
                Preference.putBoolean(context, "DISALLOW_TURN_ON_AIRPLANE_MODE",
                        Boolean.parseBoolean(String.valueOf(operation.getPayLoad())));
                break;
            default:
                Log.i(TAG, "Operation not handled: " + operation.getCode());
        }
    }

    /**
     * Appends the admin's message (the payload) to the chat history that ChatActivity shows, and
     * keeps the operation id that the user's replies answer to.
     */
    private void addAdminChatMessage(Operation operation) {
        Type type = new TypeToken<List<Message>>() {
        }.getType();
        // Gson returns null for a null or empty string, which the check below turns into a new
        // list.
        List<Message> messages = new Gson().fromJson(Preference.getString(context, "CHAT_LIST"), type);
        if (messages == null) {
            messages = new ArrayList<>();
        }
        // Day-first, minute-precision timestamp in the device's default time zone.
        @SuppressLint("SimpleDateFormat") String date = new SimpleDateFormat("ddMMyyyyHHmm").format(new Date());
        messages.add(new Message(date, String.valueOf(operation.getPayLoad()), "ADMIN"));
        // Overwritten by each admin message, so replies answer the latest one.
        Preference.putInt(context, "CHAT_OPERATION_ID", operation.getId());
        Preference.putBoolean(context, "CHAT_SESSION_INITIATED", true);
        // The whole list is rewritten, growing by one entry for each chat operation.
        Preference.putString(context, "CHAT_LIST", new Gson().toJson(messages));
    }

    /**
     * Stores the app usage policy and starts applying it.
     */
    public void setAppDataUsage(String payload, boolean isNewPolicy) {
        Preference.putString(context, "AppUsageTimePolicyPayload", payload);
        // A new policy, or a clock change, starts every period now; otherwise only missing
        // start times are set.
        boolean restart = isNewPolicy || Preference.getBoolean(context, "detectTimeChange");
        long now = System.currentTimeMillis();
        try {
            // On a parse error the payload stays stored and the time-change flag stays set. Start
            // times already written for the first array are kept.
            JSONObject policy = new JSONObject(payload);
            setStartTimes(policy.optJSONArray("appTimeData"), "usageStartTime", restart, now);
            setStartTimes(policy.optJSONArray("appsNetworkUsageData"), "DataUsageStartTime", restart, now);
        } catch (JSONException e) {
            Log.e(TAG, "Error in parsing app usage time policy payload.", e);
            return;
        }
        // 0 means never set, so a later call without restart still sets the global start times
        // once.
        if (restart || Preference.getLong(context, "globalScreenUsageStartTime") == 0) {
            Preference.putLong(context, "globalScreenUsageStartTime", now);
        }
        if (restart || Preference.getLong(context, "globalNetworkUsageStartTime") == 0) {
            Preference.putLong(context, "globalNetworkUsageStartTime", now);
        }
        // Cleared only after a successful parse, so a pending clock change is still applied on the
        // next call.
        Preference.putBoolean(context, "detectTimeChange", false);
        context.startService(new Intent(context, AppUsageTimeAlarmService.class));
    }

    /**
     * Sets the start time of each policy package in the map stored under the key.
     */
    private void setStartTimes(JSONArray apps, String key, boolean restart, long now) throws JSONException {
        Map<String, String> startTimes = Preference.getStringMap(context, key);
        // A missing array, for which optJSONArray gives null, skips the loop, but the map is still
        // written back.
        for (int i = 0; apps != null && i < apps.length(); i++) {
            // Each entry is read as a string and parsed again; this also works when the array
            // holds objects, because getString returns their JSON text.
            JSONObject app = new JSONObject(apps.getString(i));
            // For example, with restart false a package that already has an entry keeps its time,
            // and a new package gets now.
            if (!app.isNull("packageName") && (restart || !startTimes.containsKey(app.getString("packageName")))) {
                startTimes.put(app.getString("packageName"), String.valueOf(now));
            }
        }
        Preference.putStringMap(context, key, startTimes);
    }

    /**
     * Downloads and installs one queued alternate app install.
     */
    public void triggerAlternateDownloader(AlternateAppInstall app) {
        // Stored before the download starts, so the install result receiver can tell which
        // operation finished.
        Preference.putInt(context, "APP_ALTERNATE_INSTALL_OPERATION", app.getId());
        new FileDownloader(context, app, null).execute();
    }
}
