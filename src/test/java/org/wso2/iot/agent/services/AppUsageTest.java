/*
 * Tests app usage tracking and limits. Data usage is read from NetworkStatsManager, shadowed here
 * to return the fixed byte counts in BYTES for each network type and uid, and is stored per app as
 * deltas between runs. A usage-time policy is applied through the operation manager and then
 * enforced by calling the alarm service's check directly. The start time of each app's period
 * lives in preference maps, so the tests rewrite those maps to move the clock instead of waiting.
 * install must run first so that the stats binder and the package exist.
 */
package org.wso2.iot.agent.services;

import static android.app.usage.UsageEvents.Event.MOVE_TO_BACKGROUND;
import static android.app.usage.UsageEvents.Event.MOVE_TO_FOREGROUND;
import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.INetworkStatsService;
import android.net.NetworkInfo;
import android.net.NetworkTemplate;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.wso2.iot.agent.R;
import org.wso2.iot.agent.adapters.AppInfoRecycleViewAdapter;
import org.wso2.iot.agent.api.ApplicationManager;
import org.wso2.iot.agent.beans.DataUsageHistory;
import org.wso2.iot.agent.beans.DeviceAppInfoHolder;
import org.wso2.iot.agent.beans.Operation;
import org.wso2.iot.agent.services.operation.OperationManagerFactory;
import org.wso2.iot.agent.utils.CommonUtils;
import org.wso2.iot.agent.utils.Preference;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppUsageTest.NetStats.class, AppUsageTest.Stats.class})
public class AppUsageTest {
    // Keyed "type:uid", for example TYPE_WIFI + ":10123"; a missing key reads as 0 bytes.
    private static final Map<String, Long> BYTES = new HashMap<>();
    // A minute of screen time for a.game and 1 MB of Wi-Fi data for a.video, per hour.
    private static final String POLICY = "{'isScreenUsageEnabled':true,'allowScreenNotification':true,"
            + "'appTimeData':[{'packageName':'a.game','allowedTimeType':60,'allowedTime':1,"
            + "'periodTimeType':3600,'periodTime':1,'allowBlock':true}],'isNetworkUsageEnabled':true,"
            + "'allowDataNotification':false,'appsNetworkUsageData':[{'packageName':'a.video',"
            + "'allowedDataType':1024,'allowedData':1,'periodTimeType':3600,'periodTime':1,"
            + "'networkType':'wifi','allowBlock':false}],"
            + "'isGlobalScreenUsageEnabled':false,'isGlobalNetworkUsageEnabled':false}";
    private final Application context = RuntimeEnvironment.getApplication();

    /** Robolectric has no network-stats shadow: this one reports BYTES["type:uid"] for any range. */
    @Implements(NetworkStatsManager.class)
    public static class NetStats {
        @Implementation
        protected NetworkStats queryDetailsForUid(int type, String subscriberId, long start, long end, int uid) {
            // The constructor is reached through reflection with empty arguments; the Stats
            // shadow's empty constructor keeps those arguments unused.
            NetworkStats stats = ReflectionHelpers.callConstructor(NetworkStats.class, from(Context.class, null),
                    from(NetworkTemplate.class, null), from(int.class, 0), from(long.class, 0L),
                    from(long.class, 0L), from(INetworkStatsService.class, null));
            ((Stats) Shadow.extract(stats)).bytes = BYTES.getOrDefault(type + ":" + uid, 0L);
            return stats;
        }
    }

    @Implements(NetworkStats.class)
    public static class Stats {
        /**
         * -1 means no bucket is left; a set value yields exactly one bucket and is then cleared.
         */
        long bytes = -1;

        @Implementation
        protected void __constructor__(Context c, NetworkTemplate t, int f, long s, long e, INetworkStatsService n) {
        }

        @Implementation
        protected boolean hasNextBucket() {
            return bytes >= 0;
        }

        @Implementation
        protected boolean getNextBucket(NetworkStats.Bucket bucket) {
            // Only the received-bytes field is filled, and clearing bytes afterwards ends
            // iteration after one bucket.
            ReflectionHelpers.setField(bucket, "mRxBytes", bytes);
            bytes = -1;
            return true;
        }

        @Implementation
        protected void close() {
        }
    }

    private void install(String packageName, int uid, String label) {
        // A null-proxy binder lets the network-stats service be looked up; the shadow above
        // answers the actual queries.
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class,
                ReflectionHelpers.createNullProxy(INetworkStatsService.class));
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.uid = uid;
        info.applicationInfo.name = label;
        info.requestedPermissions = new String[]{android.Manifest.permission.INTERNET};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    // Sets the cumulative Wi-Fi and mobile counters for uid 10123, runs one sampling pass and
    // reads back what the database holds for a.app.
    private DataUsageHistory runDataUsage(long wifi, long mobile) {
        BYTES.put(TYPE_WIFI + ":10123", wifi);
        BYTES.put(TYPE_MOBILE + ":10123", mobile);
        Robolectric.buildIntentService(AppUsageAlarmService.class).create().handleIntent();
        return DataUsageDBService.getInstance(context).getAppUsage("a.app");
    }

    @Test
    public void runsStoreDeltasRestartBaselineOnDropAndAdapterShowsTotals() {
        install("a.app", 10123, "App");
        // The first run only sets the baseline, so the daily total stays 0.
        assertEquals(0, runDataUsage(1_000_000, 500_000).getWifiDailyTotal());
        // The second run adds 2 MB of Wi-Fi and 1 MB of mobile over the baseline; 2 << 20 is
        // 2,097,152 bytes.
        DataUsageHistory usage = runDataUsage(1_000_000 + (2 << 20), 500_000 + (1 << 20));
        assertEquals(2 << 20, usage.getWifiWeeklyTotal());
        assertEquals(1 << 20, usage.getMobileMonthlyTotal());
        // A reboot resets the Wi-Fi counter: this run counts nothing, the next counts from there.
        usage = runDataUsage(10, 500_000 + (3 << 20));
        // The drop run counted neither network: mobile keeps its earlier 1 MB even though its
        // counter rose by another 2 MB.
        assertEquals(1 << 20, usage.getMobileDailyTotal());
        usage = runDataUsage(10 + (1 << 20), 500_000 + (3 << 20));
        // Counting resumes from the new baseline of 10: 2 MB from before plus 1 MB now gives 3 <<
        // 20.
        assertEquals(3 << 20, usage.getWifiDailyTotal());

        // One row carries the stored usage and a second row the same app with none, so both bind
        // paths run.
        DeviceAppInfoHolder row = new DeviceAppInfoHolder(new ApplicationManager(context).getInstalledApps().get("a.app"), usage);
        AppInfoRecycleViewAdapter adapter = new AppInfoRecycleViewAdapter(context,
                Arrays.asList(row, new DeviceAppInfoHolder(row.getDeviceAppInfo(), null)));
        AppInfoRecycleViewAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        TextView wifi = holder.itemView.findViewById(R.id.wifiUsage);
        adapter.onBindViewHolder(holder, 0);
        assertEquals("App", ((TextView) holder.itemView.findViewById(R.id.titleText)).getText().toString());
        // 3 << 20 bytes shows as 3.00 MB, so a megabyte here is 1,048,576 bytes.
        assertEquals(" D: 3.00 MB, W: 3.00 MB, M: 3.00 MB, B: 0.00 MB", wifi.getText().toString());
        adapter.onBindViewHolder(holder, 1);
        // A row without usage history shows the plain "0 MB" text.
        assertEquals("0 MB", wifi.getText().toString());
    }

    // Stores a map holding only this app's start time, in milliseconds written as a string.
    private void setStart(String key, String app, long time) {
        Preference.putStringMap(context, key, Collections.singletonMap(app, String.valueOf(time)));
    }

    private long start(String key, String app) {
        // Fails the test with an exception if the key or the app has no entry.
        return Long.parseLong(Preference.getStringMap(context, key).get(app));
    }

    @Test
    public void overusedAppsAreHiddenNamedCutOffAndShownAgain() throws Exception {
        install("a.game", 10001, "Game");
        install("a.video", 10002, "Video");
        // The video's Wi-Fi counter reads 2 MB, over its 1 MB hourly allowance.
        BYTES.put(TYPE_WIFI + ":10002", 2L << 20);
        // Wi-Fi is made the active network, matching the video's 'wifi' network type.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.CONNECTED, TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        ComponentName admin = AgentDeviceAdminReceiver.getComponentName(context);
        shadowOf(dpm).setDeviceOwner(admin);

        Operation operation = new Operation();
        operation.setCode("APP_USAGE_TIME_POLICY");
        operation.setPayLoad(POLICY);
        // Taken before the policy runs, so any period start it writes is at or after now.
        long now = System.currentTimeMillis();
        new OperationManagerFactory(context).getOperationManager().executeOperation(operation);
        assertEquals(POLICY, Preference.getString(context, "AppUsageTimePolicyPayload"));
        assertTrue(start("usageStartTime", "a.game") >= now && start("DataUsageStartTime", "a.video") >= now);
        // Applying the policy starts the alarm service that performs the checks.
        assertEquals(AppUsageTimeAlarmService.class.getName(),
                shadowOf(context).getNextStartedService().getComponent().getClassName());

        // Five minutes into the period, the game has been open for four.
        setStart("usageStartTime", "a.game", now - 300_000);
        // Foreground four minutes ago with no background event afterwards: the open session runs
        // up to now, 240 s against a 60 s allowance.
        shadowOf(context.getSystemService(UsageStatsManager.class)).addEvent("a.game", now - 240_000, MOVE_TO_FOREGROUND);
        Robolectric.buildIntentService(AppUsageTimeAlarmService.class).create().get().checkViolateApps();
        // The game, which has allowBlock true, is hidden once it is over its limit.
        assertTrue(dpm.isApplicationHidden(admin, "a.game"));
        Notification notification = shadowOf(context.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        // The notification ends with the app's label, not its package name.
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(": Game"));
        Intent vpn = shadowOf(context).getNextStartedService();
        // The video's data overuse goes to a VPN service started with the list of packages to cut
        // off.
        assertEquals("eu.faircode.netguard.TelveliaVpnService", vpn.getComponent().getClassName());
        assertEquals(Arrays.asList("a.video"), vpn.getStringArrayListExtra("packages"));

        // Later the game's use lies before its window, and the video's hour has passed: it restarts.
        setStart("usageStartTime", "a.game", now - 60_000);
        // Two hours back is past the one-hour period, so the check has to write a fresh start.
        setStart("DataUsageStartTime", "a.video", now - 7_200_000);
        Robolectric.buildIntentService(AppUsageTimeAlarmService.class).create().get().checkViolateApps();
        // With no use counted in the game's new window, it is no longer over its limit and is
        // shown again.
        assertFalse(dpm.isApplicationHidden(admin, "a.game"));
        assertTrue(start("DataUsageStartTime", "a.video") >= now);

        // The next run finds the video's new hour barely begun: the last run's restart is not its.
        setStart("DataUsageStartTime", "a.video", now - 60_000);
        Robolectric.buildIntentService(AppUsageTimeAlarmService.class).create().get().checkViolateApps();
        // A period only a minute old is left untouched.
        assertEquals(now - 60_000, start("DataUsageStartTime", "a.video"));
    }

    // The fifth argument is a sum already formed from the events' times, background minus
    // foreground. The expected values fit this rule: a leading background also subtracts the
    // start, and a trailing foreground adds the end. In the second case that gives -300 - 200 +
    // 1000 = 500.
    @Test
    public void openSessionsRunToTheWindowEdges() {
        // Closed session 300..700: the 400 passed in.
        assertEquals(400, CommonUtils.calculateAppUsageTime(context,
                new ArrayList<>(Arrays.asList(MOVE_TO_FOREGROUND, MOVE_TO_BACKGROUND)), 1000, 200, 400, "a"));
        // Background at 500 (opened before the start 200), foreground at 800 still open at 1000.
        assertEquals(500, CommonUtils.calculateAppUsageTime(context,
                new ArrayList<>(Arrays.asList(MOVE_TO_BACKGROUND, MOVE_TO_FOREGROUND)), 1000, 200, 500 - 800, "a"));
    }
}
