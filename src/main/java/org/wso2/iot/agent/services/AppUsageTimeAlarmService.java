/*
 * Checks installed apps against an app usage time policy that is stored as a JSON payload in
 * preferences, and hides or reports the apps that break it. Each run reads the payload and
 * measures per-app screen time from usage events and per-app data use from network statistics. It
 * also measures global totals across installed apps, each over a repeating period whose start
 * times are kept in preferences. Apps over a limit are hidden with device-owner rights, passed to
 * the VPN service, or named in a notification. calculateStartTimeStamp reports a period restart
 * through the shared "appUsageType" key, which each caller reads right after the call. Block lists
 * are saved as List.toString text and parsed back, so apps no longer in violation can be unhidden
 * on a later run.
 */
package org.wso2.iot.agent.services;

import android.app.IntentService;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import eu.faircode.netguard.TelveliaVpnService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.wso2.iot.agent.AndroidAgentException;
import org.wso2.iot.agent.R;
import org.wso2.iot.agent.api.ApplicationManager;
import org.wso2.iot.agent.beans.DeviceAppInfo;
import org.wso2.iot.agent.services.operation.OperationManager;
import org.wso2.iot.agent.utils.CommonUtils;
import org.wso2.iot.agent.utils.Preference;

/**
 * IntentService that checks app screen and data usage against the app usage time policy
 * and hides or reports the violating apps.
 */
public class AppUsageTimeAlarmService extends IntentService {

    private static final String TAG = OperationManager.class.getSimpleName();
    /**
     * The service is itself a Context, so this field initializer works. Every helper below
     * receives it instead of looking up the application context.
     */
    private Context context = this;

    /**
     * The name passed to IntentService is used for its worker thread. Intents are handled there
     * one at a time.
     */
    public AppUsageTimeAlarmService() {
        super(AppUsageTimeAlarmService.class.getName());
    }

    /**
     * The intent's content is ignored, and each delivery runs one full policy check. Any
     * AndroidAgentException is logged and swallowed, so the worker finishes normally. This covers
     * a JSON error, a package that can't be resolved to a label, or an error thrown by the data
     * usage helper.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            checkViolateApps();
        } catch (AndroidAgentException e) {
            Log.e(TAG, "Error in parsing app usage time configuration payload.", e);
        }
    }

    /**
     * Check violate apps from set policy.
     *
     * @throws AndroidAgentException Exception thrown due to errors in app usage time configuration.
     */
    public void checkViolateApps() throws AndroidAgentException {
        // One timestamp is taken for the whole run. All screen queries end at it, and it is the
        // value stored as the new period start when a period restarts.
        long currentTimeStamp = 0;
        boolean detectTimeChange;
        long packageUsageTime = 0;
        long requiredTimeToBlock = 0;
        String appUsageTimePayload;
        long allowedTime;
        Map<String, String> usageStartTime;
        // These lists stay null unless the payload parses to a non-empty object. Every later use
        // sits inside that branch.
        ArrayList<String> violateApps = null;
        Map<String, String> dataUsageStartTime;
        ArrayList<String> dataUsageViolateApps = null;
        ArrayList<String> blockApps = null;
        ArrayList<String> blockDataApps = null;
        long packageNetworkUsage = 0;
        long allowedData = 0;
        boolean allowScreenUsageNotification = false;
        boolean allowDataUsageNotification = false;
        boolean isNetworkEnabled = false;
        boolean isScreenEnabled = false;
        ArrayList<String> globalDataUsageViolateList = null;
        ArrayList<String> globalViolateList = null;
        ArrayList<DeviceAppInfo> packages;

        currentTimeStamp = Calendar.getInstance().getTimeInMillis();

        try {
            // When detectTimeChange is true, every usage value below is forced to 0. With
            // non-negative limits, nothing counts as violating, and the previously hidden apps are
            // unhidden by the else branches at the end.
            appUsageTimePayload = Preference.getString(context, "AppUsageTimePolicyPayload");
            detectTimeChange = Preference.getBoolean(context, "detectTimeChange");
            if (appUsageTimePayload != null) {
                JSONObject jsonObject = new JSONObject(appUsageTimePayload);
                // An empty JSON object leaves every stored block list and flag as it was.
                if (jsonObject.length() != 0) {
                    violateApps = new ArrayList<String>();
                    blockApps = new ArrayList<String>();
                    UsageStatsManager mUsageStatsManager;
                    usageStartTime = new HashMap<>();
                    dataUsageViolateApps = new ArrayList<>();
                    blockDataApps = new ArrayList<>();
                    dataUsageStartTime = new HashMap<>();
                    globalDataUsageViolateList = new ArrayList<>();
                    globalViolateList = new ArrayList<>();
                    packages = new ArrayList<>();

                    /* Check is screen time usage enabled */
                    isScreenEnabled = jsonObject.getBoolean("isScreenUsageEnabled");

                    // The per-app screen check needs a UsageStatsManager. Below LOLLIPOP_MR1 the
                    // manager is set to null, and the whole per-app screen check is skipped.
                    if (isScreenEnabled) {
                        allowScreenUsageNotification = jsonObject.getBoolean("allowScreenNotification");

                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                            mUsageStatsManager = null;
                        } else {
                            mUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                        }
                        if (mUsageStatsManager != null) {
                            JSONArray appTimeData = jsonObject.getJSONArray("appTimeData");
                            // The stored map gives each package's current period start in
                            // milliseconds. It is copied into usageStartTime so that writing one
                            // restarted package back keeps the entries for all the others.
                            Map<String, String> usageStartTimeMap = Preference.getStringMap(context, "usageStartTime");

                            for (String key : usageStartTimeMap.keySet()) {
                                usageStartTime.put(key, String.valueOf(usageStartTimeMap.get(key)));
                            }
                            for (int i = 0; i < appTimeData.length(); i++) {
                                JSONObject jsonDataObj = new JSONObject(appTimeData.getString(i));
                                if (!jsonDataObj.isNull("packageName")) {
                                    // The key scan works as a lookup. A policy entry whose package
                                    // has no stored start time is never measured, so it can never
                                    // violate.
                                    for (String key : usageStartTimeMap.keySet()) {
                                        String packageUsageTimeStr = usageStartTimeMap.get(key);
                                        if (key.equals(jsonDataObj.getString("packageName"))) {
                                            packageUsageTime = 0;
                                            requiredTimeToBlock = 0;
                                            long allowedScreenTimeType = jsonDataObj.getInt("allowedTimeType");
                                            long periodTimeType = jsonDataObj.getInt("periodTimeType");
                                            long periodTime = 0;
                                            allowedTime = jsonDataObj.getInt("allowedTime");
                                            // Durations come from a count times a unit given in
                                            // seconds. For example, allowedTime 2 with
                                            // allowedTimeType 3600 gives 2 * 1000 * 3600 =
                                            // 7,200,000 ms. Likewise, periodTime 1 with
                                            // periodTimeType 86400 gives a period of 86,400,000
                                            // ms.
                                            requiredTimeToBlock = allowedTime * (1000 * allowedScreenTimeType);
                                            periodTime = jsonDataObj.getInt("periodTime");
                                            long requiredPeriodTime = (periodTimeType * 1000) * periodTime;

                                            // packageUsageTime first holds the period start
                                            // returned by calculateStartTimeStamp, then the
                                            // measured usage. If the period restarted, the key is
                                            // set and the current time is saved as this package's
                                            // new start. In that case the returned start is at or
                                            // after currentTimeStamp, so the query covers no
                                            // elapsed time.
                                            if (!detectTimeChange && packageUsageTimeStr != null) {
                                                packageUsageTime = calculateStartTimeStamp(context, Long.parseLong(packageUsageTimeStr), requiredPeriodTime, periodTimeType, (int)periodTime, "isScreenUsageEnabled");
                                                String appScreenUsageType = Preference.getString(context, "appUsageType");

                                                if (appScreenUsageType != null && appScreenUsageType.equals("isScreenUsageEnabled")) {
                                                    usageStartTime.put(key, String.valueOf(currentTimeStamp));
                                                    Preference.putStringMap(context, "usageStartTime", usageStartTime);
                                                }
                                                packageUsageTime = getScreenUsage(context, jsonDataObj.getString("packageName"), packageUsageTime, currentTimeStamp);
                                            } else {
                                                packageUsageTime = 0;
                                            }
                                            // The comparison is strict, so usage equal to the
                                            // limit is not a violation. Only entries with
                                            // allowBlock set are queued for hiding; the rest are
                                            // reported.
                                            if (requiredTimeToBlock < packageUsageTime) {
                                                violateApps.add(jsonDataObj.getString("packageName"));
                                                if (jsonDataObj.getBoolean("allowBlock")) {
                                                    blockApps.add(jsonDataObj.getString("packageName"));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    /* Check data usage */
                    isNetworkEnabled = jsonObject.getBoolean("isNetworkUsageEnabled");

                    if (isNetworkEnabled) {
                        allowDataUsageNotification = jsonObject.getBoolean("allowDataNotification");

                        // Per-app data usage is checked only on Android M and above. On older
                        // versions the per-app data lists stay empty.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            JSONArray dataUsageData = jsonObject.getJSONArray("appsNetworkUsageData");
                            // This uses the same start-time scheme as the screen check, but under
                            // its own preference key. Packages without a stored start are skipped.
                            Map<String, String> dataUsageMap = Preference.getStringMap(context, "DataUsageStartTime");
                            for (String key : dataUsageMap.keySet()) {
                                dataUsageStartTime.put(key, String.valueOf(dataUsageMap.get(key)));
                            }
                            for (int i = 0; i < dataUsageData.length(); i++) {
                                JSONObject jsonDataObj = new JSONObject(dataUsageData.getString(i));
                                if (!jsonDataObj.isNull("packageName")) {
                                    for (String key : dataUsageMap.keySet()) {
                                        String packageUsageTimeStr = dataUsageMap.get(key);
                                        if (key.equals(jsonDataObj.getString("packageName"))) {
                                            long packageUsageTimeStamp = 0;
                                            long allowedDataType = jsonDataObj.getInt("allowedDataType");
                                            long allowedDataTime = jsonDataObj.getInt("allowedData");
                                            long periodTimeType = jsonDataObj.getInt("periodTimeType");
                                            long periodTime = jsonDataObj.getInt("periodTime");

                                            // Limits are in bytes. For example, allowedDataType
                                            // 1024 with allowedData 5 gives 1024 * 1024 * 5 =
                                            // 5,242,880 bytes.
                                            allowedData = allowedDataType * 1024 * allowedDataTime;
                                            long requiredPeriodTime = periodTime * (periodTimeType * 1000);

                                            if (!detectTimeChange && packageUsageTimeStr != null) {
                                                packageUsageTimeStamp = calculateStartTimeStamp(context, Long.parseLong(packageUsageTimeStr), requiredPeriodTime, periodTimeType, (int) periodTime, "isNetworkUsageEnabled");
                                                String appNetworkUsageType = Preference.getString(context, "appUsageType");

                                                if (appNetworkUsageType != null && appNetworkUsageType.equals("isNetworkUsageEnabled")) {
                                                    dataUsageStartTime.put(key, String.valueOf(currentTimeStamp));
                                                    Preference.putStringMap(context, "DataUsageStartTime", dataUsageStartTime);
                                                }
                                                // The query ends at the period's end (start +
                                                // period), not at the current time. So it covers the
                                                // whole current period.
                                                long appUsageTimeLimit = packageUsageTimeStamp + requiredPeriodTime;
                                                packageNetworkUsage = getNetworkUsage(context, jsonDataObj.getString("networkType"), jsonDataObj.getString("packageName"), packageUsageTimeStamp, appUsageTimeLimit);
                                            } else {
                                                packageNetworkUsage = 0;
                                            }
                                            // Going over the limit alone is not enough. The app is
                                            // recorded only when the device's active network
                                            // matches the rule's networkType. For example, a
                                            // "wifi" rule that is over its limit is not recorded
                                            // while the device is on mobile data or has no active
                                            // network, since those both read as mobile.
                                            if (packageNetworkUsage > allowedData) {
                                                int netWorkType = getActiveNetworkType(context);
                                                if (netWorkType == ConnectivityManager.TYPE_WIFI && (jsonDataObj.getString("networkType").equals("wifi") || jsonDataObj.getString("networkType").equals("wifiAndMobile"))
                                                        || (netWorkType == ConnectivityManager.TYPE_MOBILE && (jsonDataObj.getString("networkType").equals("mobile") || jsonDataObj.getString("networkType").equals("wifiAndMobile")))) {
                                                    dataUsageViolateApps.add(jsonDataObj.getString("packageName"));
                                                    if (jsonDataObj.getBoolean("allowBlock")) {
                                                        blockDataApps.add(jsonDataObj.getString("packageName"));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }

                    /* Check global screen usage */
                    boolean isGlobalScreenUsageEnabled = jsonObject.getBoolean("isGlobalScreenUsageEnabled");
                    boolean globalScreenAllowBlock = false;
                    // The global screen rule needs LOLLIPOP_MR1 or later. The 1000L literal makes
                    // each product a long, so large second counts don't wrap at int range.
                    if (isGlobalScreenUsageEnabled && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                        long globalScreenUsage = 0;
                        long requiredTimeToBlockGlobal = jsonObject.getInt("globalScreenAllowedTime") * 1000L * jsonObject.getInt("globalScreenAllowedTimeType");
                        long requiredPeriodTimeMillis = jsonObject.getInt("globalScreenPeriodTimeType") * 1000L * jsonObject.getInt("globalScreenPeriodTime");
                        long globalScreenUsageTime = Preference.getLong(context, "globalScreenUsageStartTime");
                        ApplicationManager applicationManager = new ApplicationManager(context.getApplicationContext());
                        // This list of installed apps is used twice: for the usage sum and for the
                        // list of apps to hide.
                        packages = new ArrayList<>(applicationManager.getInstalledApps().values());

                        // A stored start of 0 skips measuring, so the usage stays 0 and the global
                        // rule cannot trigger.
                        if (!detectTimeChange && globalScreenUsageTime != 0) {
                            globalScreenUsageTime = calculateStartTimeStamp(context, globalScreenUsageTime, requiredPeriodTimeMillis, jsonObject.getInt("globalScreenPeriodTimeType"), jsonObject.getInt("globalScreenPeriodTime"), "isGlobalScreenUsageEnabled");
                            String globalScreenType = Preference.getString(context, "appUsageType");

                            // On a global period restart, the new start is saved and every app in
                            // the saved global violate list is unhidden. The saved list itself is
                            // left in place.
                            if (globalScreenType != null && globalScreenType.equals("isGlobalScreenUsageEnabled")) {
                                Preference.putLong(context, "globalScreenUsageStartTime", currentTimeStamp);
                                String globalViolateListStr = Preference.getString(context, "globalScreenUsageViolateList");
                                if (globalViolateListStr != null) {
                                    String[] storedGlobalViolateList = globalViolateListStr.replaceAll("\\[(.*)\\]", "$1").split(", ");
                                    for (String appPackage : storedGlobalViolateList) {
                                        blockViolateApps(context, appPackage, false);
                                    }
                                }
                            }
                            // The agent's own package is left out of the sum. This keeps the
                            // global rule from ever hiding the agent.
                            for (DeviceAppInfo deviceAppInfo : packages) {
                                if (!deviceAppInfo.getPackagename().equals(context.getPackageName())) {
                                    globalScreenUsage += getScreenUsage(context, deviceAppInfo.getPackagename(), globalScreenUsageTime, currentTimeStamp);
                                }
                            }
                        } else {
                            globalScreenUsage = 0;
                        }

                        // Once the total is over the limit, and only if blocking is allowed, every
                        // installed app except the agent is hidden. The list is saved in "[a, b]"
                        // form for unhiding at the next restart.
                        if (globalScreenUsage > requiredTimeToBlockGlobal) {
                            globalScreenAllowBlock = jsonObject.getBoolean("globalScreenAllowBlock");
                            if (globalScreenAllowBlock) {
                                for (DeviceAppInfo deviceAppInfo : packages) {
                                    if (!deviceAppInfo.getPackagename().equals(context.getPackageName())) {
                                        globalViolateList.add(deviceAppInfo.getPackagename());
                                        blockViolateApps(context, deviceAppInfo.getPackagename(), true);
                                    }
                                }
                                Preference.putString(context, "globalScreenUsageViolateList", String.valueOf(globalViolateList));
                            }
                        }
                    }
                    /* Check global screen usage end */

                    /* Check global network usage */
                    boolean isGlobalNetworkUsageEnabled = jsonObject.getBoolean("isGlobalNetworkUsageEnabled");
                    // The global network rule measures every installed package except the agent
                    // over the current period. The traffic type comes from
                    // "globalNetworkConnectionType".
                    if (isGlobalNetworkUsageEnabled && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                        long globalDataUsage = 0;
                        long requiredNetworkBlockData = jsonObject.getInt("globalNetworkAllowedDataType") * 1024L * jsonObject.getInt("globalNetworkAllowedData");
                        long requiredPeriodTimeMillis = jsonObject.getInt("globalNetworkPeriodTimeType") * 1000L * jsonObject.getInt("globalNetworkPeriodTime");
                        long globalDataUsageTime = Preference.getLong(context, "globalNetworkUsageStartTime");

                        List<String> installedPackages = CommonUtils.getInstalledAppPackages(context);
                        if (!detectTimeChange && globalDataUsageTime != 0) {
                            globalDataUsageTime = calculateStartTimeStamp(context, globalDataUsageTime, requiredPeriodTimeMillis, jsonObject.getInt("globalNetworkPeriodTimeType"), jsonObject.getInt("globalNetworkPeriodTime"), "isGlobalNetworkUsageEnabled");
                            String globalDataType = Preference.getString(context, "appUsageType");

                            if (globalDataType != null && globalDataType.equals("isGlobalNetworkUsageEnabled")) {
                                Preference.putLong(context, "globalNetworkUsageStartTime", currentTimeStamp);
                            }
                            long globalDataTimeLimit = globalDataUsageTime + requiredPeriodTimeMillis;

                            for (String appPackage : installedPackages) {
                                if (!appPackage.equals(context.getPackageName())) {
                                    globalDataUsage += getNetworkUsage(context, jsonObject.getString("globalNetworkConnectionType"), appPackage, globalDataUsageTime, globalDataTimeLimit);
                                }
                            }
                        } else {
                            globalDataUsage = 0;
                        }

                        // Over the limit with VPN allowed, all other packages are sent to the VPN
                        // service and the flag is set to true. Under the limit, the flag is set to
                        // false. Over the limit with VPN not allowed leaves the flag as it was.
                        // The same "packages" extra is sent again later in this run for the
                        // per-app lists.
                        if (globalDataUsage > requiredNetworkBlockData) {
                            boolean globalAllowVpn = jsonObject.getBoolean("globalNetworkAllowVpn");
                            if (globalAllowVpn) {
                                for (String appPackage : installedPackages) {
                                    if (!appPackage.equals(context.getPackageName())) {
                                        globalDataUsageViolateList.add(appPackage);
                                    }
                                }
                                Intent vpnIntent = new Intent(context, TelveliaVpnService.class);
                                vpnIntent.putStringArrayListExtra("packages", globalDataUsageViolateList);
                                context.startService(vpnIntent);
                                Preference.putBoolean(context, "globalNetworkUsageViolate", true);
                            }
                        } else {
                            Preference.putBoolean(context, "globalNetworkUsageViolate", false);
                        }
                    }
                    /* Check global network usage end */

                    if (violateApps.size() != 0) {
                        // This saves the full violation list before disallowed and already-blocked
                        // apps are taken out.
                        Preference.putString(context, "violateAppsData", String.valueOf(violateApps));

                        String disallowedApps = Preference.getString(context, "disallowedApps");
                        String blockViolateApps = Preference.getString(context, "blockScreenViolateApps");

                        // The disallowed list is split on "," alone, without the ", " that the
                        // other stored lists use. Matching packages are removed from both the
                        // report list and the block list.
                        if (disallowedApps != null) {
                            List<String> disallowedAppsList = new ArrayList<>(Arrays.asList(disallowedApps.split(",")));
                            violateApps.removeAll(disallowedAppsList);
                            blockApps.removeAll(disallowedAppsList);
                        }
                        if (blockViolateApps != null) {
                            // The previous block list is parsed by stripping the brackets and
                            // splitting on ", ". Previously hidden apps that are not in the new
                            // block list are unhidden. All previously hidden apps are then dropped
                            // from the report. For example: stored "[a, b]", blockApps [b, c] and
                            // violateApps [b, c, d]. Then a is unhidden, the notice names c and d,
                            // b and c are hidden, and "[b, c]" is saved.
                            String[] blockViolateList = blockViolateApps.replaceAll("\\[(.*)\\]", "$1").split(", ");
                            ArrayList<String> blockedApps = new ArrayList<>(Arrays.asList(blockViolateList));
                            blockedApps.removeAll(blockApps);
                            if (blockedApps.size() != 0) {
                                for (String appPackage : blockedApps) {
                                    blockViolateApps(context, appPackage, false);
                                }
                            }
                            violateApps.removeAll(new ArrayList<>(Arrays.asList(blockViolateList)));
                        }
                        // Labels are looked up before any app is hidden. A package that can't be
                        // resolved throws, which ends the rest of this run.
                        ArrayList<String> violateAppsName = getAppsNames(violateApps);

                        if (blockApps.size() != 0) {
                            for (int i = 0; i < blockApps.size(); i++) {
                                blockViolateApps(context, blockApps.get(i), true);
                            }
                        }
                        if (allowScreenUsageNotification) {
                            if (violateAppsName.size() != 0) {
                                String appsName = String.valueOf(violateAppsName).replaceAll("\\[(.*)\\]", "$1");
                                // The screen notice passes 6 as its last argument, and the data
                                // notice passes 7.
                                CommonUtils.displayNotification(context, R.drawable.ic_warning_white_24dp,
                                        context.getResources().getString(R.string.policy_violation_title_app_usage),
                                        context.getResources().getString(R.string.policy_violation_app_usage_tail_screen) + appsName, null, null, 6);
                            }
                        }
                        // The block list is saved in List.toString form, "[a, b]". The
                        // bracket-stripping regex above depends on this format.
                        Preference.putString(context, "blockScreenViolateApps", String.valueOf(blockApps));
                    } else {
                        // With no screen violators, a saved screen block list makes this branch do
                        // three things. It sends the current per-app data violators to the VPN
                        // service, unhides every app on the saved list, and clears the saved list.
                        String blockViolateApps = Preference.getString(context, "blockScreenViolateApps");

                        if (blockViolateApps != null) {
                            Intent vpnIntent = new Intent(context, TelveliaVpnService.class);
                            vpnIntent.putStringArrayListExtra("packages", dataUsageViolateApps);
                            context.startService(vpnIntent);

                            String[] blockViolateList = blockViolateApps.replaceAll("\\[(.*)\\]", "$1").split(", ");
                            for (String appPackage : blockViolateList) {
                                blockViolateApps(context, appPackage, false);
                            }
                            Preference.putString(context, "blockScreenViolateApps", null);
                        }
                    }
                    // The data path mirrors the screen path. It differs in two ways: its own
                    // preference keys, and the VPN service also receives the filtered violator
                    // list.
                    if (dataUsageViolateApps.size() != 0) {
                        Preference.putString(context, "violateDataUsageApps", String.valueOf(dataUsageViolateApps));
                        String disallowedApps = Preference.getString(context, "disallowedApps");
                        String blockViolateApps = Preference.getString(context, "blockDataViolateApps");

                        if (disallowedApps != null) {
                            // Arrays.asList is fixed-size, but here it is only read as the
                            // argument to removeAll.
                            List<String> disallowedAppsList = Arrays.asList(disallowedApps.split(","));
                            blockDataApps.removeAll(disallowedAppsList);
                            dataUsageViolateApps.removeAll(disallowedAppsList);
                        }
                        if (blockViolateApps != null) {
                            // Previously hidden data violators not in the new block list are
                            // unhidden. All previously hidden ones are dropped from the VPN list
                            // and from the notice.
                            String[] blockViolateList = blockViolateApps.replaceAll("\\[(.*)\\]", "$1").split(", ");
                            ArrayList<String> blockedApps = new ArrayList<>(Arrays.asList(blockViolateList));
                            blockedApps.removeAll(blockDataApps);
                            if (blockedApps.size() != 0) {
                                for (String appPackage : blockedApps) {
                                    blockViolateApps(context, appPackage, false);
                                }
                            }
                            dataUsageViolateApps.removeAll(new ArrayList<>(Arrays.asList(blockViolateList)));
                        }
                        // The VPN service gets the data violators after disallowed and
                        // already-blocked apps are removed.
                        Intent vpnIntent = new Intent(context, TelveliaVpnService.class);
                        vpnIntent.putStringArrayListExtra("packages", dataUsageViolateApps);
                        context.startService(vpnIntent);
                        ArrayList<String> dataViolateAppsName = getAppsNames(dataUsageViolateApps);

                        if (blockDataApps.size() != 0) {
                            for (int i = 0; i < blockDataApps.size(); i++) {
                                blockViolateApps(context, blockDataApps.get(i), true);
                            }
                        }
                        if (allowDataUsageNotification) {
                            if (dataViolateAppsName.size() != 0) {
                                String appsName = String.valueOf(dataViolateAppsName).replaceAll("\\[(.*)\\]", "$1");
                                CommonUtils.displayNotification(context, R.drawable.ic_warning_white_24dp,
                                        context.getResources().getString(R.string.policy_violation_title_app_usage),
                                        context.getResources().getString(R.string.policy_violation_app_usage_tail_data) + appsName, null, null, 7);
                            }
                        }
                        // The new data block list is saved in the same "[a, b]" form that the
                        // parser above expects.
                        Preference.putString(context, "blockDataViolateApps", String.valueOf(blockDataApps));
                    } else {
                        // With no data violators, every app on the saved data block list is
                        // unhidden and the saved list is cleared.
                        String blockViolateApps = Preference.getString(context, "blockDataViolateApps");
                        if (blockViolateApps != null) {
                            String[] blockViolateList = blockViolateApps.replaceAll("\\[(.*)\\]", "$1").split(", ");
                            for (String appPackage : blockViolateList) {
                                blockViolateApps(context, appPackage, false);
                            }
                            Preference.putString(context, "blockDataViolateApps", null);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error in parsing app usage time configuration payload.", e);
            throw new AndroidAgentException("Error in parsing app usage time configuration payload.", e);
        }
    }

    /**
     * Get subscriber id.
     *
     * @param context     Context of the application.
     * @param networkType Connection network type.
     * @return Returns the unique subscriber ID of the device for mobile networks, otherwise empty.
     */
    private static String getSubscriberId(Context context, int networkType) {
        // Only mobile traffic is looked up by subscriber ID, which comes from the
        // TelephonyManager. Any other type gets an empty string.
        if (ConnectivityManager.TYPE_MOBILE == networkType) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getSubscriberId();
        }
        return "";
    }

    /**
     * Get active connection network type.
     *
     * @param context Context of the application.
     * @return Returns the connection network type, or mobile when there is no active network.
     */
    private static int getActiveNetworkType(Context context) {
        // A missing ConnectivityManager or no active network is reported as TYPE_MOBILE. So mobile
        // rules are the ones matched while the device is offline.
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = null;
        if (cm == null) {
            activeNetwork = null;
        } else {
            activeNetwork = cm.getActiveNetworkInfo();
        }

        return activeNetwork != null ? activeNetwork.getType() :
                ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Hide apps from device.
     *
     * @param context          Context of the application.
     * @param packageName      Package name of the app need to block or unblock.
     * @param applicationBlock True if block app or False unblock app.
     */
    private void blockViolateApps(Context context, String packageName, boolean applicationBlock) {
        // Hiding or unhiding takes effect only on LOLLIPOP or later, and only when this app is the
        // device owner. Otherwise the call does nothing and reports no error. A hidden app stays
        // installed but is unavailable to the user.
        DevicePolicyManager mDevicePolicyManager =
                (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName mAdminComponentName = AgentDeviceAdminReceiver.getComponentName(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mDevicePolicyManager.isDeviceOwnerApp(mAdminComponentName.getPackageName())) {
            mDevicePolicyManager.setApplicationHidden(mAdminComponentName, packageName, applicationBlock);
        }
    }

    /**
     * Get app name of passing package name list.
     *
     * @param packageList List of package names which are need name of.
     * @return List of application names from passing package name list.
     */
    private ArrayList<String> getAppsNames(ArrayList<String> packageList) throws AndroidAgentException {

        // An empty input gives an empty list. A package that is not installed throws
        // AndroidAgentException instead of being skipped.
        ArrayList<String> appNames = new ArrayList<>();
        if (packageList.size() != 0){
            for (int i = 0; i < packageList.size(); i++) {
                PackageManager packageManager = this.getPackageManager();
                ApplicationInfo appInfo = null;
                try {
                    appInfo =
                            packageManager.getApplicationInfo(packageList.get(i), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(TAG, "Error in parsing package name.", e);
                    throw new AndroidAgentException("Error in parsing package name.", e);
                }
                final String appName = getPackageManager().getApplicationLabel(appInfo).toString();
                appNames.add(appName);
            }
        }

        return appNames;
    }

    /**
     * Return screen usage data.
     *
     * @param context          Context of the application.
     * @param packageName      Name of the package queuing app usage.
     * @param startTime        The beginning of the time range.
     * @param currentTimeStamp Current time stamp.
     * @return Screen usage of the requesting package.
     */
    private static long getScreenUsage(Context context, String packageName, long startTime, long currentTimeStamp) {
        // Events for the package between startTime and currentTimeStamp are folded into one signed
        // sum. A foreground event subtracts its timestamp, a background event adds its own, and
        // any other event adds 0. For example, foreground at 1000 then background at 4000 gives
        // -1000 + 4000 = 3000 ms. An unmatched event at either end leaves a whole timestamp in the
        // raw sum.
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        UsageEvents usageEvents = usageStatsManager.queryEvents(startTime, currentTimeStamp);
        UsageEvents.Event currentEvent = new UsageEvents.Event();
        ArrayList<Integer> eventList = new ArrayList<>();
        long packageUsageTime = 0;
        long lastEventStartTime = 0;
        long lastEventEndTime = 0;

        while (usageEvents.hasNextEvent()) {
            usageEvents.getNextEvent(currentEvent);
            if (currentEvent.getPackageName().equals(packageName)) {
                eventList.add(currentEvent.getEventType());
                if (currentEvent.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    lastEventStartTime = currentEvent.getTimeStamp();
                    lastEventEndTime = 0;
                } else if (currentEvent.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                    lastEventEndTime = currentEvent.getTimeStamp();
                    lastEventStartTime = 0;
                } else {
                    lastEventEndTime = 0;
                    lastEventStartTime = 0;
                }
                packageUsageTime = packageUsageTime + (lastEventEndTime - lastEventStartTime);
            }
        }
        // The event type list, both range ends and the raw sum go to
        // CommonUtils.calculateAppUsageTime, which returns the final value.
        return CommonUtils.calculateAppUsageTime(context, eventList, currentTimeStamp, startTime, packageUsageTime, packageName);
    }

    /**
     * Calculate start time stamp of the period.
     * @param context         Context of the application.
     * @param updateTime      Start time stamp of the current period.
     * @param periodTime      Length of the period in milliseconds.
     * @param timeType        Time type.
     * @param periodTimeValue Time period.
     * @param type            Usage type stored when a new period starts.
     * @return   Start time stamp of the period.
     */
    private static long calculateStartTimeStamp(Context context, long updateTime, long periodTime, long timeType, int periodTimeValue, String type) {
        // The key is cleared first, so after this call it shows only this call's restart. Callers
        // must read it before calling again, because every usage type shares the key.
        Preference.removePreference(context, "appUsageType");
        // Month time type, expressed in seconds
        long monthPeriod = 60 * 60 * 24 * 30;
        // With the month type, the reset time is this month on day periodTimeValue at 00:05. The
        // seconds and milliseconds are kept from the current time.
        Calendar calendarUsageStartTime = Calendar.getInstance();
        long currentTime = calendarUsageStartTime.getTimeInMillis();
        int currentDate = calendarUsageStartTime.get(Calendar.DATE);
        Date calendarRegDate = null;
        long regTime = 0;

        if (timeType == monthPeriod) {
            int month = calendarUsageStartTime.get(Calendar.MONTH);
            calendarUsageStartTime.set(calendarUsageStartTime.get(Calendar.YEAR), month, periodTimeValue, 0, 5);
            calendarRegDate = calendarUsageStartTime.getTime();
            regTime = calendarRegDate.getTime();
        }
        // A non-month period restarts once the full period has passed. For example, a period of
        // 86,400,000 ms, a start at 10:00 yesterday and now at 10:30 today give an elapsed
        // 88,200,000 ms. So the current time is returned and the type is recorded.
        if (updateTime != 0) {
            if (periodTime <= (currentTime - updateTime) && timeType != monthPeriod) {
                updateTime = currentTime;
                // Recording the type here is how the caller learns that a new period began and
                // that it should persist the current time as the start. The key is cleared at the
                // top of each call, so it tells only of this call's restart.
                Preference.putString(context, "appUsageType", type);
            } else if (timeType == monthPeriod && (currentDate == periodTimeValue && currentTime <= regTime)) {
                updateTime = currentTime;
                Preference.putString(context, "appUsageType", type);
            }
        } else {
            // A start of 0 stays 0, so the caller's query begins at the epoch.
            updateTime = 0;
        }
        return updateTime;
    }

    /**
     * Return network usage data.
     * @param context          Context of the application.
     * @param networkType      Network type of the usage.
     * @param packageName      Package name of the application need network usage of.
     * @param timeStamp        The beginning of the time range.
     * @param currentTimeStamp End time range time stamp.
     * @return network usage in bytes on Wi-Fi for "wifi", mobile for "mobile", both for "wifiAndMobile".
     */
    private static long getNetworkUsage(Context context, String networkType, String packageName, long timeStamp, long currentTimeStamp) throws AndroidAgentException {
        // The Wi-Fi and mobile totals are added according to networkType. Any string other than
        // "wifi", "mobile" or "wifiAndMobile" gives 0 bytes.
        long usage = 0L;
        if (networkType.equals("wifi") || networkType.equals("wifiAndMobile")) {
            usage += CommonUtils.getAppsDataUsage(context, ConnectivityManager.TYPE_WIFI,
                    getSubscriberId(context, ConnectivityManager.TYPE_WIFI), packageName, timeStamp, currentTimeStamp);
        }
        if (networkType.equals("mobile") || networkType.equals("wifiAndMobile")) {
            usage += CommonUtils.getAppsDataUsage(context, ConnectivityManager.TYPE_MOBILE,
                    getSubscriberId(context, ConnectivityManager.TYPE_MOBILE), packageName, timeStamp, currentTimeStamp);
        }
        return usage;
    }
}
