/*
 * Foreground service that drives the enrolled device's periodic server sync. Each start posts a
 * sync on the main looper that repeats every five minutes, schedules AppUsageAlarmService every
 * fifteen minutes and restarts the alternate install queue. Binding gives callers
 * requestImmediateSync. Each sync sends a GET for pending operations, and onReceiveAPIResult runs
 * each returned operation through the OperationManager, records the call time and broadcasts
 * SERVER_SYNC to this package. onDestroy undoes the handler post and the receiver registration
 * made in onCreate.
 */
package org.wso2.iot.agent.services;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

import org.wso2.iot.agent.IAgentServiceInterface;
import org.wso2.iot.agent.R;
import org.wso2.iot.agent.beans.Operation;
import org.wso2.iot.agent.proxy.interfaces.APIResultCallBack;
import org.wso2.iot.agent.services.operation.OperationManager;
import org.wso2.iot.agent.services.operation.OperationManagerFactory;
import org.wso2.iot.agent.services.operation.util.AlternateAppInstaller;
import org.wso2.iot.agent.utils.CommonUtils;
import org.wso2.iot.agent.utils.Constants;
import org.wso2.iot.agent.utils.Preference;

/**
 * Keeps the enrolled device in sync with the server: fetches the queued operations, hands them to
 * the OperationManager and broadcasts SERVER_SYNC. Syncs when started, periodically and on request
 * through its binder.
 */
public class AgentForegroundService extends Service implements APIResultCallBack {

    private static final String TAG = AgentForegroundService.class.getSimpleName();
    private static final String SYNC_ACTION = "org.wso2.iot.agent.SERVER_SYNC";
    private static final String CHANNEL_ID = "agent_service";
    private static final int NOTIFICATION_ID = 1;
    private static final int SYNC_REQUEST_CODE = 100;
    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes. The first sync is posted with no delay, so this gap
     * applies only after each run.
     */
    private static final long SYNC_INTERVAL = 5 * 60 * 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AirplaneModeChangeReceiver airplaneModeChangeReceiver = new AirplaneModeChangeReceiver();
    /**
     * Reposts itself after each sync, so the single post in onStartCommand keeps the loop running
     * until removeCallbacks stops it.
     */
    private final Runnable periodicSync = new Runnable() {
        @Override
        public void run() {
            sync();
            handler.postDelayed(this, SYNC_INTERVAL);
        }
    };

    private final IAgentServiceInterface.Stub binder = new IAgentServiceInterface.Stub() {
        @Override
        public void requestImmediateSync() {
            // Runs on the calling binder thread, outside the main-looper loop, and leaves the
            // periodic timing unchanged.
            sync();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Since Android 8 a manifest receiver gets no implicit AIRPLANE_MODE broadcast.
        registerReceiver(airplaneModeChangeReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated on every start command, with the low-importance notification built below.
        startForeground(NOTIFICATION_ID, buildNotification());
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent usageIntent = PendingIntent.getService(this, 0, new Intent(this, AppUsageAlarmService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The first alarm fires at once. The fixed request code 0 and FLAG_UPDATE_CURRENT give an
        // equal PendingIntent on each start, so a restart replaces the alarm rather than adding a
        // second one.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, usageIntent);
        // An install that was running when the agent stopped is queued again.
        Preference.putInt(this, "APP_ALTERNATE_INSTALL_OPERATION", 0);
        AlternateAppInstaller.updateQueueOnAgentRestart(this);
        AlternateAppInstaller.restartQueue(this);
        // Removing first keeps repeated start commands from stacking several sync loops on the
        // handler.
        handler.removeCallbacks(periodicSync);
        handler.post(periodicSync);
        // START_STICKY makes the system recreate the service after it is killed, which runs
        // onStartCommand again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(periodicSync);
        unregisterReceiver(airplaneModeChangeReceiver);
        super.onDestroy();
    }

    /**
     * Asks the server for this device's pending operations; the answer arrives in
     * onReceiveAPIResult.
     */
    private void sync() {
        // Nothing is sent until enrollment has set the registered flag in the preferences.
        if (!Preference.getBoolean(this, "registered")) {
            Log.i(TAG, "Not enrolled, no sync");
            return;
        }
        // The URL is the server URL, the device endpoint, the device id and the pending operations
        // path, joined in that order; the reply comes back with SYNC_REQUEST_CODE.
        CommonUtils.callSecuredAPI(this, CommonUtils.getServerURL(this) + Constants.DEVICE_ENDPOINT
                        + CommonUtils.getDeviceId(this) + Constants.PENDING_OPERATIONS,
                org.wso2.iot.agent.proxy.utils.Constants.HTTP_METHODS.GET, null, this, SYNC_REQUEST_CODE);
    }

    @Override
    public void onReceiveAPIResult(Map<String, String> result, int requestCode) {
        // Any status other than the string "200" ends the sync here: no operation runs,
        // lastServerCall is not updated and no broadcast goes out.
        if (!"200".equals(result.get("status"))) {
            Log.e(TAG, "Sync failed: " + result.get("status") + " " + result.get("response"));
            return;
        }
        // The anonymous TypeToken subclass keeps the List<Operation> element type available to
        // Gson at run time.
        List<Operation> operations = new Gson().fromJson(result.get("response"),
                new TypeToken<List<Operation>>() {
                }.getType());
        // A new manager serves each reply, and operations run in the order the server listed them.
        OperationManager operationManager = new OperationManagerFactory(this).getOperationManager();
        for (Operation operation : operations) {
            operationManager.executeOperation(operation);
        }
        Preference.putLong(this, "lastServerCall", CommonUtils.currentDate().getTime());
        Intent syncIntent = new Intent(SYNC_ACTION);
        // Setting the package limits the broadcast to receivers in this app.
        syncIntent.setPackage(getPackageName());
        sendBroadcast(syncIntent);
    }

    private android.app.Notification buildNotification() {
        // Channels exist only from API 26 on. Creating a channel with the same id again does not
        // duplicate it, so this can run on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_refresh)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.agent_service_notification))
                .build();
    }
}
