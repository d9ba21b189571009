/*
 * Tracks one package's screen time from usage events. addEvent records each event, and when a move
 * to background follows a move to foreground it adds the gap between their timestamps to
 * usageThisCycle; the last event type, the caller's time and the last foreground timestamp are
 * kept for pairing with the next event. The daily, hourly, weekly, monthly and custom totals are
 * only stored and returned here, filled by callers through setters. toString renders the state and
 * the event history as hand-built JSON-like text with formatted dates.
 */
package org.wso2.iot.agent.beans;

import android.app.usage.UsageEvents;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ScreenUsageStatus {

    /**
     * Marks that no event has been seen yet, so a first background event has no foreground to pair
     * with and adds nothing.
     */
    public static int NO_STATE_DETAILS= -1;


    /**
     * usageHourly, usageWeekly, usageMonthly, usageCustom and lastCycleTime stay at Java's default
     * of 0, and events stays null until the first event is recorded.
     */
    public ScreenUsageStatus(String pkgName){
        packageName = pkgName;
        usageDaily=0;
        usageThisCycle=0;
        lastForegroundEventTime=0;
        lastCycleState = NO_STATE_DETAILS;
    }

    public long getUsageDaily() {
        return usageDaily;
    }

    public void setUsageDaily(long usageDaily) {
        this.usageDaily = usageDaily;
    }

    public long getUsageHourly() {
        return usageHourly;
    }

    public void setUsageHourly(long usageHourly) {
        this.usageHourly = usageHourly;
    }

    public long getUsageMonthly() {
        return usageMonthly;
    }

    public void setUsageMonthly(long usageMonthly) {
        this.usageMonthly = usageMonthly;
    }

    public long getUsageWeekly() {
        return usageWeekly;
    }

    public void setUsageWeekly(long usageWeekly) {
        this.usageWeekly = usageWeekly;
    }

    public long getUsageCustom() {
        return usageCustom;
    }

    public void setUsageCustom(long usageCustom) {
        this.usageCustom = usageCustom;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public long getLastCycleTime() {
        return lastCycleTime;
    }

    public void setLastCycleTime(long lastCycleTime) {
        this.lastCycleTime = lastCycleTime;
    }

    public int getLastCycleState() {
        return lastCycleState;
    }

    public void setLastCycleState(int lastCycleState) {
        this.lastCycleState = lastCycleState;
    }

    public long getLastForegroundEventTime() {
        return lastForegroundEventTime;
    }

    public void setLastForegroundEventTime(long lastForegroundEventTime) {
        this.lastForegroundEventTime = lastForegroundEventTime;
    }

    public int getUsageThisCycle() {
        return usageThisCycle;
    }

    public void setUsageThisCycle(int usageThisCycle) {
        this.usageThisCycle = usageThisCycle;
    }

    public ArrayList<UsageEvents.Event> getEvents() {
        return events;
    }

    public void setEvents(ArrayList<UsageEvents.Event> events) {
        this.events = events;
    }

    long usageDaily;
    long usageHourly;
    long usageWeekly;
    long usageMonthly;
    long usageCustom;
    String packageName;
    long lastCycleTime;

    int lastCycleState;
    long lastForegroundEventTime;
    /**
     * Sums gaps between event timestamps, which the platform gives in milliseconds, as an int, so
     * it wraps to negative past Integer.MAX_VALUE, about 24.8 days.
     */
    int usageThisCycle;
    ArrayList<UsageEvents.Event> events;

    /**
     * Below API 22 (LOLLIPOP_MR1) the whole body is skipped and nothing changes. Example: a
     * foreground event at timestamp 1000 stores lastForegroundEventTime 1000, and a background
     * event at 4000 then adds 3000 to usageThisCycle. A second background event in a row adds
     * nothing, because lastCycleState is already background. timeNow is only stored as
     * lastCycleTime and is never compared with the event timestamps.
     */
    public void addEvent(UsageEvents.Event event, long timeNow, ScreenUsagePolicyControl screenUsagePolicyControl) {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Only a direct foreground-then-background pair counts; any other event type in
            // between replaces lastCycleState and breaks the pairing until the next foreground.
            if (lastCycleState != NO_STATE_DETAILS && lastCycleState==UsageEvents.Event.MOVE_TO_FOREGROUND && event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND)      {
                long currentUsage = event.getTimeStamp() - lastForegroundEventTime;
                usageThisCycle += (int)currentUsage;
            }
            // Updated after the usage check, so that check compares against the previous event
            // rather than this one.
            lastCycleState = event.getEventType();
            lastCycleTime = timeNow;
            if (UsageEvents.Event.MOVE_TO_FOREGROUND == event.getEventType()){
                // A second foreground with no background in between moves the start forward:
                // foreground at 1000, foreground at 2000, background at 5000 adds 3000, not 4000.
                lastForegroundEventTime = event.getTimeStamp();
            }

            if (events == null){
                events = new ArrayList<UsageEvents.Event>();
            }
            // Every recorded event is kept; nothing here trims the list.
            events.add(event);
        }

    }

    /**
     * Values are inserted without escaping, and usageDaily is the only one of the five totals
     * included. With no events, the events field renders as [], and a time still at 0 formats as
     * the epoch instant in the device's default time zone.
     */
    @Override
    public String toString() {
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String lastCycleTimeStr = df.format(new Date(lastCycleTime));
        String lastForegroundEventTimeStr = df.format(new Date(lastForegroundEventTime));
        return  "{" +
                "\"lastCycleState\":\"" + lastCycleState + '\"' +
                ", \"lastCycleTime\":\"" + lastCycleTimeStr + '\"' +
                ", \"lastForegroundEventTime\":\"" + lastForegroundEventTimeStr + '\"' +
                ", \"usageThisCycle\":\"" + usageThisCycle + '\"' +
                ", \"usageDaily\":\"" + usageDaily + '\"' +
                ", \"events\":" + eventsToString() +
                ", \"packageName\":\"" + packageName + '\"' +"}";
    }

    private String eventsToString(){
        String status = "[";
        String eventType;
        // events stays null until the first event is added
        for (int x =0; events != null && x < events.size(); x++) {
            // Below API 21 (LOLLIPOP) every event is skipped, so the result is [] whatever the
            // list holds.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // Any event type other than MOVE_TO_BACKGROUND is labelled Foreground, including
                // types that are neither.
                if (events.get(x).getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                    eventType = "Background";
                } else {
                    eventType = "Foreground";
                }
                if (x > 0) {
                    status += ",";
                }
                SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                status += "{\"eventType\":\"" + eventType + "\", \"eventTime\": \"" + dateFormatter.format(new Date
                        (events.get(x).getTimeStamp())) + "\"}";
            }
        }
        status +="]";
        return status;
    }
}
