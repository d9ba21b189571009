/*
 * Computes the WiFi and mobile traffic of each app that has internet permission on every intent,
 * turns it into daily, weekly, monthly and billing-cycle totals, stores them and then reapplies
 * the app usage policy. calculateDataUsage reads cumulative byte counters per app and compares
 * them with the record stored by DataUsageDBService. It passes the difference to updateUsages,
 * which either adds it to the stored window totals or starts each window afresh.
 * calculateDataUsage writes the static window flags and the billing date before updateUsages reads
 * them, so the two must run in that order. calculateScreenUsage merges the last minute of
 * foreground and background events into per-app screen usage statuses and logs them as a bracketed
 * list.
 */
package org.wso2.iot.agent.services;

import android.Manifest;
import android.app.IntentService;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.wso2.iot.agent.api.ApplicationManager;
import org.wso2.iot.agent.beans.DataUsageHistory;
import org.wso2.iot.agent.beans.DeviceAppInfo;
import org.wso2.iot.agent.beans.ScreenUsagePolicyControl;
import org.wso2.iot.agent.beans.ScreenUsageStatus;
import org.wso2.iot.agent.services.operation.OperationManager;
import org.wso2.iot.agent.services.operation.OperationManagerFactory;
import org.wso2.iot.agent.utils.CommonUtils;
import org.wso2.iot.agent.utils.DateUtils;
import org.wso2.iot.agent.utils.Preference;

/**
 * Desc: This service calculates per-app data usage, stores it and applies the app usage policy.
 */
public class AppUsageAlarmService extends IntentService {

    /**
     * The four time-window flags are static and shared by the apps of one run whose records have
     * the same last-updated time; they are reset at the start of each calculation.
     */
    private static final String TAG = "org.wso2.iot.agent.services.AppUsageAlarmService";
    /**
     * Billing day taken from the NETWORK_USAGE_BILLING_DATE preference; at 0 or below, the
     * billing-cycle flag is not computed and the custom-range totals are not updated.
     */
    private static int billingDate;
    private static boolean isTimestampsWithinSameDay;
    private static boolean isTimestampsWithinSameWeek;
    private static boolean isTimestampsWithinSameMonth;
    private static boolean isTimestampsWithinLastBillingCycle;
    /**
     * Created only when a policy payload is stored.
     */
    private OperationManager operationManager;

    public AppUsageAlarmService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on its single worker thread, one intent at a time, so two runs
        // of this service do not write the static flags at once.
        calculateDataUsage();
    }

    private void calculateDataUsage(){
        Log.d(TAG, "calculate data usage start");
        List<DataUsageHistory> usageList = new ArrayList<>();
        ApplicationManager applicationManager = new ApplicationManager(getApplicationContext());
        ArrayList<DeviceAppInfo> appList = new ArrayList<>(applicationManager
                .getInstalledAppsWithPermission(Manifest.permission.INTERNET).values());
        long currentTime = System.currentTimeMillis();
        DataUsageDBService dbService = DataUsageDBService.getInstance(this);
        Calendar calendar = Calendar.getInstance();
        // The query ends one day ahead of now, so the counters taken from time 0 cover all traffic
        // up to the present.
        calendar.add(Calendar.DATE, 1);
        isTimestampsWithinSameDay = false;
        isTimestampsWithinSameWeek = false;
        isTimestampsWithinSameMonth = false;
        isTimestampsWithinLastBillingCycle = false;
        billingDate = Preference.getInt(AppUsageAlarmService.this, "NETWORK_USAGE_BILLING_DATE");
        String subscriberIdGSM = getSubscriberId(ConnectivityManager.TYPE_MOBILE);
        // For WiFi, getSubscriberId returns an empty string rather than an IMSI.
        String subscriberIdWiFi = getSubscriberId(ConnectivityManager.TYPE_WIFI);
        // Starts at -1, so the first existing record with any other last-updated time computes the
        // flags.
        long timeStampsCheckedFor = -1;
        for(DeviceAppInfo appInfo : appList){
            // Apps whose internet permission isn't granted are skipped and get no entry in
            // usageList.
            if(!appInfo.isPermissionGranted()){
                continue;
            }
            long wifiUsage = CommonUtils.getAppsDataUsage(this, ConnectivityManager.TYPE_WIFI,
                    subscriberIdWiFi, appInfo.getPackagename(), 0, calendar.getTimeInMillis());
            long mobileUsage = CommonUtils.getAppsDataUsage(this, ConnectivityManager.TYPE_MOBILE,
                    subscriberIdGSM, appInfo.getPackagename(), 0, calendar.getTimeInMillis());
            // The record stored by an earlier run, or null if this package has none.
            DataUsageHistory previousUsage = dbService.getAppUsage(appInfo.getPackagename());
            DataUsageHistory currentUsage = new DataUsageHistory();
            currentUsage.setPackageName(appInfo.getPackagename());
            // Each record keeps the raw cumulative totals as LastTotal, so the next run can
            // subtract them.
            currentUsage.setLastUpdated(currentTime);
            currentUsage.setMobileLastTotal(mobileUsage);
            currentUsage.setWifiLastTotal(wifiUsage);
            // A first record sets every window total to 0 and keeps only the baseline; traffic
            // counted before this run is not added to any window.
            if(previousUsage == null){
                //New Record
                currentUsage.setMobileDailyTotal(0);
                currentUsage.setMobileWeeklyTotal(0);
                currentUsage.setMobileMonthlyTotal(0);
                currentUsage.setWifiDailyTotal(0);
                currentUsage.setWifiWeeklyTotal(0);
                currentUsage.setWifiMonthlyTotal(0);
                currentUsage.setWifiCustomRangeTotal(0);
                currentUsage.setMobileCustomRangeTotal(0);
            }else{
                //Existing record
                if(wifiUsage < previousUsage.getWifiLastTotal()) {
                    Log.w(TAG, "Counter reset detected");
                    Log.e(TAG, "Counter App " + appInfo.getAppname() + ", mobile :" + mobileUsage + ", Wifi:" + wifiUsage);

                }
                // The window flags are computed again for each last-updated time and reused for
                // later apps whose records share it.
                if(previousUsage.getLastUpdated() != timeStampsCheckedFor) {
                    // Each flag compares the stored last-updated time with now. For example, a
                    // record written yesterday makes the day flag false, so the daily totals
                    // restart from this run's delta.
                    isTimestampsWithinSameDay = DateUtils.isTimestampsWithinSameDay(previousUsage.getLastUpdated(),
                            currentTime);
                    isTimestampsWithinSameWeek = DateUtils.isTimestampsWithinSameWeek(previousUsage.getLastUpdated(),
                            currentTime);
                    isTimestampsWithinSameMonth = DateUtils.isTimestampsWithinSameMonth(previousUsage.getLastUpdated(),
                            currentTime);
                    // Without a billing date, the cycle flag keeps its reset value of false.
                    if (billingDate > 0) {
                        isTimestampsWithinLastBillingCycle = DateUtils.isTimestampsWithinLastBillingCycle(
                                previousUsage.getLastUpdated(), currentTime, billingDate);
                    }
                    timeStampsCheckedFor = previousUsage.getLastUpdated();
                }
                long mobileCounter;
                long wifiCounter;
                // If either counter dropped, both deltas are dropped to 0 and the new totals become
                // the baseline, so traffic in this run is lost rather than double counted.
                // Example: previous mobile 500, now 120, so delta 0 and the baseline becomes 120.
                if(mobileUsage < previousUsage.getMobileLastTotal() || wifiUsage < previousUsage.getWifiLastTotal()){
                    //Counter Reset
                    mobileCounter = wifiCounter = 0;
                }else{
                    // Example: the previous mobile total is 1000 and the current one is 1500, so
                    // 500 bytes are added to each window that is still open.
                    mobileCounter =  mobileUsage - previousUsage.getMobileLastTotal();
                    wifiCounter =  wifiUsage - previousUsage.getWifiLastTotal();
                }
                // Window totals are filled only here, after the flags for this record's time were
                // set above.
                updateUsages(previousUsage, currentUsage, mobileCounter, wifiCounter);
            }
            // Logs the counters and the record for one fixed package name.
            if("com.google.android.youtube".equals(appInfo.getPackagename())){
                Log.e(TAG, "App " + appInfo.getAppname() + ", mobile :" + mobileUsage + ", Wifi:" + wifiUsage);
                Log.e(TAG, currentUsage.toString());
            }
            usageList.add(currentUsage);
        }
       // All records are handed to the database service in a single call after the loop.
       dbService.addAppUsages(usageList, AppUsageAlarmService.this);

        // Runs after the totals are stored; when no payload is stored, no OperationManager is
        // created and nothing is applied.
        String policyPayload = Preference.getString(this, "AppUsageTimePolicyPayload");
        if (policyPayload != null) {
            operationManager = (new OperationManagerFactory(this)).getOperationManager();
            operationManager.setAppDataUsage(policyPayload, false);
        }
        Log.d(TAG, "calculate data usage end");
    }

    /**
     * Each window either continues from the stored total or restarts at this run's delta. For
     * example, a stored weekly mobile total of 3000 and a delta of 200 give 3200 within the same
     * week and 200 in a new week.
     */
    private void updateUsages(DataUsageHistory previousUsage, DataUsageHistory currentUsage,
                                     long mobileCounter, long wifiCounter){

        if(isTimestampsWithinSameDay) {
            currentUsage.setMobileDailyTotal(previousUsage.getMobileDailyTotal() + mobileCounter);
            currentUsage.setWifiDailyTotal(previousUsage.getWifiDailyTotal() + wifiCounter);
        }else{
            currentUsage.setMobileDailyTotal(mobileCounter);
            currentUsage.setWifiDailyTotal(wifiCounter);
        }

        if(isTimestampsWithinSameWeek) {
            currentUsage.setMobileWeeklyTotal(previousUsage.getMobileWeeklyTotal() + mobileCounter);
            currentUsage.setWifiWeeklyTotal(previousUsage.getWifiWeeklyTotal() + wifiCounter);
        }else {
            currentUsage.setMobileWeeklyTotal(mobileCounter);
            currentUsage.setWifiWeeklyTotal(wifiCounter);
        }

        if(isTimestampsWithinSameMonth) {
            currentUsage.setMobileMonthlyTotal(previousUsage.getMobileMonthlyTotal() + mobileCounter);
            currentUsage.setWifiMonthlyTotal(previousUsage.getWifiMonthlyTotal() + wifiCounter);
        }else{
            currentUsage.setMobileMonthlyTotal(mobileCounter);
            currentUsage.setWifiMonthlyTotal(wifiCounter);
        }
        // Without a billing date, the custom-range totals are not set on currentUsage at all,
        // unlike the other windows.
        if(billingDate > 0) {
            if (isTimestampsWithinLastBillingCycle) {
                currentUsage.setMobileCustomRangeTotal(previousUsage.getMobileCustomRangeTotal() + mobileCounter);
                currentUsage.setWifiCustomRangeTotal(previousUsage.getWifiCustomRangeTotal() + wifiCounter);
            } else {
                currentUsage.setMobileCustomRangeTotal(mobileCounter);
                currentUsage.setWifiCustomRangeTotal(wifiCounter);
            }
        }
    }


    /**
     * For mobile, returns the IMSI when the telephony service exists, READ_PHONE_STATE is held,
     * and the release is below Q or the app is device or profile owner; otherwise it returns null.
     * For any other network type it returns an empty string.
     */
    public String getSubscriberId(int networkType) {
        String subscriberId = null;
        TelephonyManager manager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        if (networkType == ConnectivityManager.TYPE_MOBILE) {
            if (manager != null &&
                    CommonUtils.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
                // From Q on, this check lets only a device or profile owner read the subscriber
                // ID.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT &&
                        CommonUtils.isDeviceOrProfileOwner(this)) {
                    subscriberId = manager.getSubscriberId();
                } else {
                    Log.e(TAG, "Could not fetch IMSI due to enrollment type or OS version");
                }
            } else {
                Log.e(TAG, "Could not fetch IMSI due to permission or service unavailability.");
            }
        } else {
            subscriberId = "";
        }
        return subscriberId;
    }

    /**
     * Looks only at the last minute of usage events and merges them into the statuses already
     * stored by ScreenUsageDBService.
     */
    private void calculateScreenUsage(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            UsageStatsManager usageStatsManager = (UsageStatsManager) this.getSystemService(
                    Context.USAGE_STATS_SERVICE);
            if(usageStatsManager != null) {
                long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
                // 1000L * 60 is 60 000 ms, so the window starts one minute before now.
                long fromTimeMillis = currentTimeMillis - (1000L * 60);
                HashMap<String, ScreenUsageStatus> calculatedPackages = ScreenUsageDBService.getInstance(
                        this).getAllAppUsage();
                UsageEvents eventQuery = usageStatsManager.queryEvents(fromTimeMillis, currentTimeMillis);
                ScreenUsagePolicyControl control = new ScreenUsagePolicyControl();
                // The window flags are computed once for the whole minute and passed to every
                // package's status through the control object.
                control.setSameHour(DateUtils.isTimestampsWithinSameHour(fromTimeMillis, currentTimeMillis));
                control.setSameDay(DateUtils.isTimestampsWithinSameDay(fromTimeMillis, currentTimeMillis));
                control.setSameWeek(DateUtils.isTimestampsWithinSameWeek(fromTimeMillis, currentTimeMillis));
                control.setSameMonth(DateUtils.isTimestampsWithinSameMonth(fromTimeMillis, currentTimeMillis));
                // Unlike the data usage path, this billing-cycle flag is computed even when the
                // billing date is 0 or below.
                control.setSameCustomPeriod(DateUtils.isTimestampsWithinLastBillingCycle(fromTimeMillis,
                        currentTimeMillis, Preference.getInt(this, "NETWORK_USAGE_BILLING_DATE")));
                while (eventQuery.hasNextEvent()) {
                    UsageEvents.Event event = new UsageEvents.Event();
                    eventQuery.getNextEvent(event);
                    // Only foreground and background transitions count; events of other types are
                    // skipped.
                    if (event.getEventType() != UsageEvents.Event.MOVE_TO_FOREGROUND &&
                           event.getEventType() != UsageEvents.Event.MOVE_TO_BACKGROUND) {
                        continue;
                    }
                    String packageName = event.getPackageName();
                    ScreenUsageStatus packageStatus;
                    // A package with no stored status gets a new one, so every package seen in the
                    // window ends up in the map.
                    if(calculatedPackages.containsKey(packageName)){
                        packageStatus = calculatedPackages.get(packageName);
                    }else{
                        packageStatus = new ScreenUsageStatus(event.getPackageName());
                    }
                    // Each event is applied with the same currentTimeMillis, so all events in one
                    // pass share one reference time.
                    packageStatus.addEvent(event, currentTimeMillis, control);
                    calculatedPackages.put(event.getPackageName(), packageStatus);
                }
                print(calculatedPackages);
            }
        }

    }

    /**
     * Joins the toString of each status with commas inside brackets; an empty map gives "[]".
     */
    private void print(HashMap<String, ScreenUsageStatus> calculatedPackages){
        Iterator it = calculatedPackages.entrySet().iterator();
        String json = "[";
        int index = 0;
        while (it.hasNext()) {
            if(index > 0){
                json += ",";
            }
            Map.Entry pair = (Map.Entry)it.next();
            ScreenUsageStatus status = (ScreenUsageStatus) pair.getValue();
            json += status.toString();
            index++;
        }
        json += "]";

        Log.e(TAG, json);
    }
}
