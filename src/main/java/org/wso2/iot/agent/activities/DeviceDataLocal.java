/*
 * Shows the device's current connectivity state and how long ago it last synced with the server.
 * Wi-Fi signal, its rating and power-save status are read once in onCreate. The cellular strength,
 * rating, network generation and connection type are rewritten on every signal-strength callback
 * from a TelephonyManager listener, which is registered in onCreate and removed in onDestroy. When
 * the device is registered, the activity binds to AgentForegroundService so that a tap on the sync
 * row, shown only when a matching kioskDeviceInfo extra is passed, can request an immediate sync.
 * onResume and onPause pair a sync broadcast receiver with a one-minute timer that refresh the
 * last-sync text.
 */
package org.wso2.iot.agent.activities;

import static android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT;
import static android.telephony.TelephonyManager.NETWORK_TYPE_CDMA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EDGE;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EHRPD;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_B;
import static android.telephony.TelephonyManager.NETWORK_TYPE_GPRS;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSPAP;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_IDEN;
import static android.telephony.TelephonyManager.NETWORK_TYPE_LTE;
import static android.telephony.TelephonyManager.NETWORK_TYPE_NR;
import static android.telephony.TelephonyManager.NETWORK_TYPE_UMTS;
import static android.telephony.TelephonyManager.NETWORK_TYPE_UNKNOWN;

import android.Manifest;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.wso2.iot.agent.AgentLogSender;
import org.wso2.iot.agent.IAgentServiceInterface;
import org.wso2.iot.agent.R;
import org.wso2.iot.agent.api.DeviceState;
import org.wso2.iot.agent.beans.DeviceInfoHolder;
import org.wso2.iot.agent.services.AgentForegroundService;
import org.wso2.iot.agent.utils.CommonUtils;
import org.wso2.iot.agent.utils.Preference;

public class DeviceDataLocal extends AppCompatActivity {

    /**
     * Kept as a field so that onDestroy can remove the signal listener registered in onCreate.
     */
    private TelephonyManager telephonyManager;
    private TextView mobileType, mobileStrength, mobileRate, mobileClass,
            wifiStrength, wifiRate, powerMode;
    private static final String TAG = DeviceDataLocal.class.getSimpleName();
    private static NetworkInfo info;
    private ProgressDialog progressDialog;
    private DeviceState deviceState;
    private List<DeviceInfoHolder> itemList;
    private TextView textViewLastSync;
    private ImageView imageViewRefresh;
    private RelativeLayout relativeLayoutSync;
    private Handler mHandler;
    private Timer mTimer;
    /**
     * The timer's first run starts at once, and it then repeats every 60000 ms, that is once a
     * minute.
     */
    private static final int DELAY_TIME = 0;
    private static final int PERIOD_TIME = 60000;
    /**
     * Stays -1 until the lastServerCall preference or a sync broadcast supplies a time. When
     * getTimeAgo returns null, the "never" text is shown instead.
     */
    private long lastSyncMillis = -1;
    private Intent agentServiceIntent;
    /**
     * Written from the ServiceConnection callbacks and read in syncWithServer.
     */
    private volatile IAgentServiceInterface agentForegroundService;
    private volatile boolean mAgentForegroundServiceBound = false;
    /**
     * Set only in onCreate and never cleared. It decides the unbind in onDestroy, while
     * mAgentForegroundServiceBound tracks the live connection and decides whether syncWithServer
     * may call the service.
     */
    private boolean mAgentForegroundServiceBindCalled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_data_loal);
        AgentLogSender.log(this,"on create");

        mobileStrength = findViewById(R.id.text_strength);
        mobileType = findViewById(R.id.signal_type);
        mobileRate = findViewById(R.id.text_rate);
        mobileClass = findViewById(R.id.text_class);
        wifiStrength = findViewById(R.id.text_strength_wifi);
        wifiRate = findViewById(R.id.text_rate_wifi);
        powerMode = findViewById(R.id.text_power_sarver);
        textViewLastSync = findViewById(R.id.textViewLastSync);
        imageViewRefresh = findViewById(R.id.imageViewRefresh);

        Bundle agentInfoExtras = getIntent().getExtras();

        NestedScrollView mNestedScrollView = findViewById(R.id.deviceDataLoalScrollView);
        mNestedScrollView.setFocusableInTouchMode(true);
        mNestedScrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        getWifiStrength();
        // The raw RSSI in dBm is shown and then rated by getWifiRange; each getWifiStrength call
        // queries WifiManager again.
        wifiStrength.setText(Integer.toString(getWifiStrength()));
        wifiRate.setText(getWifiRange(getWifiStrength()));

        if (isPowerSaveModeOn()) {
            powerMode.setText("ON");
        } else {
            powerMode.setText("OFF");
        }

        // The cellular text views are filled only by the listener's callbacks, so they keep their
        // layout text until the first signal-strength event.
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            telephonyManager.listen(deviceNetworkStatusListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }

        agentServiceIntent = new Intent(this, AgentForegroundService.class);

        // The service is bound only for a registered device. Otherwise both service flags stay
        // false and sync taps do nothing.
        if (Preference.getBoolean(this, "registered")) {
            bindService(agentServiceIntent, mAgentForegroundServiceConnection, Context.BIND_AUTO_CREATE);
            mAgentForegroundServiceBindCalled = true;
        }

        relativeLayoutSync = findViewById(R.id.layoutSync);

        // The sync row appears only when the "kioskDeviceInfo" extra equals this class's simple
        // name, "DeviceDataLocal". Even then, taps are acted on only while the device is
        // registered.
        if (agentInfoExtras != null) {
            String kioskStatus = agentInfoExtras.getString("kioskDeviceInfo");
            if (kioskStatus != null && kioskStatus.equals(DeviceDataLocal.class.getSimpleName())) {
                relativeLayoutSync.setVisibility(View.VISIBLE);
                relativeLayoutSync.setOnClickListener(v -> {
                    if (Preference.getBoolean(this, "registered")) {
                        syncWithServer();
                    }
                });
            } else {
                relativeLayoutSync.setVisibility(View.GONE);
            }
        } else {
            relativeLayoutSync.setVisibility(View.GONE);
        }
    }

    /**
     * The power-save query needs API 21; on older releases this returns false, so the screen shows
     * "OFF".
     */
    private boolean isPowerSaveModeOn() {
        boolean isPowerSaveMode = false;

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isPowerSaveMode = powerManager.isPowerSaveMode();
        }
        return isPowerSaveMode;
    }

    /**
     * Returns "-" below API 23 or when no network is both available and connected. A connected
     * network that is neither Wi-Fi nor mobile, such as Ethernet, gives the "none" text.
     */
    private String getConnectionType() {

        String connectionType = "-";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager connectivityManager =
                    getSystemService(ConnectivityManager.class);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null  //connected to the internet
                    && connectivityManager.getActiveNetworkInfo().isAvailable()
                    && connectivityManager.getActiveNetworkInfo().isConnected();
            if (isConnected) {
                if ((connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI)) {
                    connectionType = getResources().getString(R.string.txt_wifi);
                } else if ((connectivityManager.getActiveNetworkInfo().getType() == (ConnectivityManager.TYPE_MOBILE))) {

                    connectionType = getResources().getString(R.string.txt_mobile_data);
                } else {
                    connectionType = getResources().getString(R.string.txt_none);
                }
            }
        }
        return connectionType;
    }

    /**
     * Returns the dBm of a registered GSM, LTE or CDMA cell. It returns 115 when location
     * permission is missing, the cell list is null, or no registered cell of those kinds exists,
     * so WCDMA or NR cells also give 115. If several cells are registered, the last one in the
     * list wins; for example, a registered LTE cell at -95 dBm returns -95.
     */
    public int cellGsmStrength() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        int cellSignalStrength = 115;
        // getAllCellInfo requires fine location permission, so without it the 115 sentinel is
        // returned before any query.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return cellSignalStrength;
        }
        List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();   //This will give info of all sites observed around.
        if (cellInfos != null) {
            for (int i = 0; i < cellInfos.size(); i++) {
                if (cellInfos.get(i).isRegistered()) {

                    if (cellInfos.get(i) instanceof CellInfoGsm) {
                        cellSignalStrength = ((CellInfoGsm) cellInfos.get(i)).getCellSignalStrength().getDbm();

                    } else if (cellInfos.get(i) instanceof CellInfoLte) {
                        cellSignalStrength = ((CellInfoLte) cellInfos.get(i)).getCellSignalStrength().getDbm();
                    } else if (cellInfos.get(i) instanceof CellInfoCdma) {
                        cellSignalStrength = ((CellInfoCdma) cellInfos.get(i)).getCellSignalStrength().getDbm();
                    }
                }
            }
        }
        return cellSignalStrength;
    }

    /**
     * Maps the telephony network type to a generation label: EDGE gives "2G", HSPA+ gives "3G",
     * LTE gives "4G" and NR gives "5G". Without phone-state permission, or for any unlisted type,
     * it returns "Unknown".
     */
    public String getNetworkClass() {

        int networkType = NETWORK_TYPE_UNKNOWN;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            networkType = telephonyManager.getNetworkType();
        } else {
            return "Unknown";
        }

        switch (networkType) {
            case NETWORK_TYPE_GPRS:
            case NETWORK_TYPE_EDGE:
            case NETWORK_TYPE_CDMA:
            case NETWORK_TYPE_1xRTT:
            case NETWORK_TYPE_IDEN:
                return "2G";
            case NETWORK_TYPE_UMTS:
            case NETWORK_TYPE_EVDO_0:
            case NETWORK_TYPE_EVDO_A:
            case NETWORK_TYPE_HSDPA:
            case NETWORK_TYPE_HSUPA:
            case NETWORK_TYPE_HSPA:
            case NETWORK_TYPE_EVDO_B:
            case NETWORK_TYPE_EHRPD:
            case NETWORK_TYPE_HSPAP:
                return "3G";
            case NETWORK_TYPE_LTE:
                return "4G";
            case NETWORK_TYPE_NR:
                return "5G";
            default:
                return "Unknown";
        }
    }

    /**
     * The SignalStrength argument is not used; each callback queries cell info and connectivity
     * again, calling cellGsmStrength up to three times. The Wi-Fi fields are set to "-" whenever
     * the active connection is not Wi-Fi, and only onCreate writes real Wi-Fi values, so they stay
     * "-" after Wi-Fi returns.
     */
    private final PhoneStateListener deviceNetworkStatusListener = new PhoneStateListener() {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            if (cellGsmStrength() != 115) {
                mobileStrength.setText(Integer.toString(cellGsmStrength()));
            } else {
                mobileStrength.setText("-");
            }
            mobileRate.setText(calculateRate(cellGsmStrength()));
            mobileClass.setText(getNetworkClass());
            mobileType.setText(getConnectionType());
            if (!getConnectionType().equals(getResources().getString(R.string.txt_wifi))) {
                wifiStrength.setText("-");
                wifiRate.setText("-");
            }
        }
    };

    /**
     * Ratings by dBm: -70 and above is excellent, down to -85 is good, down to -100 is fair, down
     * to -113 is poor, and anything below that is no signal; for example, -90 is fair. The
     * sentinel must be tested first because 115 would otherwise pass the -70 test and rate
     * excellent.
     */
    private String calculateRate(int signalStrength) {

        String rate;
        if (signalStrength == 115) {
            rate = getResources().getString(R.string.no_signal);
        } else if (signalStrength >= -70) {
            rate = getResources().getString(R.string.exelent);
        } else if (signalStrength >= -85) {

            rate = getResources().getString(R.string.good);
        } else if (signalStrength >= -100) {

            rate = getResources().getString(R.string.fair);
        } else if (signalStrength >= -113) {

            rate = getResources().getString(R.string.poor);
        } else {
            rate = getResources().getString(R.string.no_signal);
        }

        return rate;
    }

    /**
     * Wi-Fi ratings by RSSI: -30 and above is excellent, down to -67 is good, down to -70 is fair,
     * down to -80 is poor, and below -80 is unusable. For example, -50 is good and -75 is poor.
     */
    private String getWifiRange(int wifiStrength) {
        String rate;
        if (wifiStrength >= -30) {
            rate = getResources().getString(R.string.exelent);
        } else if (wifiStrength >= -67) {
            rate = getResources().getString(R.string.good);
        } else if (wifiStrength >= -70) {
            rate = getResources().getString(R.string.fair);
        } else if (wifiStrength >= -80) {
            rate = getResources().getString(R.string.poor);
        } else if (wifiStrength < -80) {
            rate = getResources().getString(R.string.unusable);
        } else {
            rate = getResources().getString(R.string.no_signal);
        }
        return rate;
    }

    /**
     * Returns the RSSI in dBm, not the link speed.
     */
    private int getWifiStrength() {
        // The WifiManager is taken from the application context rather than from the activity.
        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getRssi();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check and cancel location setting notifications
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // When location is enabled, any notification with tag "location_disabled" and id 2
                // is cancelled. A device without this setting only logs a warning.
                int locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
                if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        notificationManager.cancel("location_disabled", 2);
                    } else {
                        Log.e(TAG, "Notification manager unavailable");
                    }
                }
            }
        } catch (Settings.SettingNotFoundException mSettingNotFoundException) {
            Log.w(TAG, "Location setting is not available on this device");
        }

        // Starts from the persisted last sync time; without it, the previous value, initially -1,
        // is kept.
        if (Preference.hasPreferenceKey(this, "lastServerCall")) {
            // last server sync time is in the SharedPreference
            lastSyncMillis = Preference.getLong(this, "lastServerCall");

        }
        updateSyncText();

        // Create intent filter to allow receiving intent for each sync with server
        IntentFilter syncFilter = new IntentFilter("org.wso2.iot.agent.SERVER_SYNC");
        // The receiver is active only between onResume and onPause, so sync broadcasts update the
        // screen only while it is in the foreground.
        registerReceiver(syncUpdateReceiver, syncFilter);

        // updating last sync text in regular intervals.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the view update is posted to a
                // Handler on the main thread. mHandler is assigned before schedule is called, so
                // the first run, with zero delay, finds it set.
                mHandler.post(() ->
                        updateSyncText()
                );
            }
        };
        mHandler = new Handler();
        // A cancelled Timer cannot be scheduled again, so each onResume creates a new one, and
        // onPause cancels it.
        mTimer = new Timer();
        mTimer.schedule(timerTask, DELAY_TIME, PERIOD_TIME);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(syncUpdateReceiver);
        mTimer.cancel();
    }

    /**
     * Receives intents broadcast on each sync with the server
     */
    private final BroadcastReceiver syncUpdateReceiver = new BroadcastReceiver() {

        /**
         * Receives a sync intent and refreshes the last sync time
         * @param context application context
         * @param intent received sync intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The time the broadcast arrives is used as the sync time; nothing is read from the
            // intent.
            lastSyncMillis = CommonUtils.currentDate().getTime();
            updateSyncText();
        }
    };

    private void updateSyncText() {
        String lastSyncTimeAgo = CommonUtils.getTimeAgo(lastSyncMillis, this);
        if (lastSyncTimeAgo == null) {
            lastSyncTimeAgo = getResources().getString(R.string.txt_never);
        }
        // Every call, including the timer's once-a-minute tick, stops the refresh spin that
        // syncWithServer started.
        imageViewRefresh.clearAnimation();
        textViewLastSync.setText(lastSyncTimeAgo);
        textViewLastSync.invalidate();

    }

    /**
     * Handle sync with server
     */
    private void syncWithServer() {
        // Send server update request and stated the refresh animation
        Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.clockwise_refresh);
        // The spin and the "syncing" text are shown even when the service is not bound; they
        // remain until the next updateSyncText call.
        imageViewRefresh.startAnimation(rotateAnimation);
        textViewLastSync.setText(R.string.txt_sync);
        textViewLastSync.invalidate();
        // Request for an imediyate update from the server
        if (mAgentForegroundServiceBound) {
            try {
                agentForegroundService.requestImmediateSync();
            } catch (RemoteException re) {
                Log.e(TAG, "Remote exception thrown for agentForegroundService.requestImmediateSync", re);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // LISTEN_NONE removes the signal-strength listener registered in onCreate.
        telephonyManager.listen(deviceNetworkStatusListener, PhoneStateListener.LISTEN_NONE);

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // The service is unbound whenever onCreate bound it, even before a connect or after a
        // disconnect.
        if (mAgentForegroundServiceBindCalled) {
            unbindService(mAgentForegroundServiceConnection);
            mAgentForegroundServiceBound = false;
        }
    }

    private final ServiceConnection mAgentForegroundServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // After a disconnect, syncWithServer skips the service call until the connection is
            // made again.
            mAgentForegroundServiceBound = false;

        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Wraps the binder in the AIDL interface; the bound flag is set only after the
            // reference is assigned.
            agentForegroundService = IAgentServiceInterface.Stub.asInterface(iBinder);
            mAgentForegroundServiceBound = true;
        }
    };

}
