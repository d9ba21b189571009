/*
 * Plain holder for one app's row in the data usage store, with a getter and setter per field and a
 * toString for logging. DataUsageDBService maps its twelve fields, in declaration order, to the
 * twelve entries of its COLUMNS array. A new field therefore needs a matching column there and in
 * both of that class's mapping methods. Wifi and mobile are kept apart at every level, so each
 * period has two totals.
 */
package org.wso2.iot.agent.beans;

/**
 * Data usage of one app: the lifetime counters seen at the last run (the baseline) and the
 * daily, weekly, monthly and billing-cycle (custom range) totals, in bytes.
 */
public class DataUsageHistory {

    /**
     * Key of the stored row; addAppUsages replaces any earlier row that has the same package.
     */
    private String packageName;
    private long lastUpdated;
    /**
     * Counters are long, so byte totals above the int range of about 2 GB still fit.
     */
    private long wifiLastTotal;
    private long mobileLastTotal;
    /**
     * Daily, weekly, monthly and custom-range totals are separate fields, so each period is stored
     * and reset on its own.
     */
    private long wifiDailyTotal;
    private long wifiWeeklyTotal;
    private long wifiMonthlyTotal;
    private long wifiCustomRangeTotal;
    private long mobileDailyTotal;
    private long mobileWeeklyTotal;
    private long mobileMonthlyTotal;
    private long mobileCustomRangeTotal;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public long getWifiLastTotal() {
        return wifiLastTotal;
    }

    public void setWifiLastTotal(long wifiLastTotal) {
        this.wifiLastTotal = wifiLastTotal;
    }

    public long getMobileLastTotal() {
        return mobileLastTotal;
    }

    public void setMobileLastTotal(long mobileLastTotal) {
        this.mobileLastTotal = mobileLastTotal;
    }

    public long getWifiDailyTotal() {
        return wifiDailyTotal;
    }

    public void setWifiDailyTotal(long wifiDailyTotal) {
        this.wifiDailyTotal = wifiDailyTotal;
    }

    public long getWifiWeeklyTotal() {
        return wifiWeeklyTotal;
    }

    public void setWifiWeeklyTotal(long wifiWeeklyTotal) {
        this.wifiWeeklyTotal = wifiWeeklyTotal;
    }

    public long getWifiMonthlyTotal() {
        return wifiMonthlyTotal;
    }

    public void setWifiMonthlyTotal(long wifiMonthlyTotal) {
        this.wifiMonthlyTotal = wifiMonthlyTotal;
    }

    public long getWifiCustomRangeTotal() {
        return wifiCustomRangeTotal;
    }

    public void setWifiCustomRangeTotal(long wifiCustomRangeTotal) {
        this.wifiCustomRangeTotal = wifiCustomRangeTotal;
    }

    public long getMobileDailyTotal() {
        return mobileDailyTotal;
    }

    public void setMobileDailyTotal(long mobileDailyTotal) {
        this.mobileDailyTotal = mobileDailyTotal;
    }

    public long getMobileWeeklyTotal() {
        return mobileWeeklyTotal;
    }

    public void setMobileWeeklyTotal(long mobileWeeklyTotal) {
        this.mobileWeeklyTotal = mobileWeeklyTotal;
    }

    public long getMobileMonthlyTotal() {
        return mobileMonthlyTotal;
    }

    public void setMobileMonthlyTotal(long mobileMonthlyTotal) {
        this.mobileMonthlyTotal = mobileMonthlyTotal;
    }

    public long getMobileCustomRangeTotal() {
        return mobileCustomRangeTotal;
    }

    public void setMobileCustomRangeTotal(long mobileCustomRangeTotal) {
        this.mobileCustomRangeTotal = mobileCustomRangeTotal;
    }

    @Override
    public String toString() {
        // D/W/M/B lists daily, weekly, monthly and then billing cycle, where the fourth value is
        // the custom-range total; for example "wifi D/W/M/B=10/70/300/300".
        return "DataUsageHistory{packageName=" + packageName + ", lastUpdated=" + lastUpdated +
                ", wifiLastTotal=" + wifiLastTotal + ", mobileLastTotal=" + mobileLastTotal +
                ", wifi D/W/M/B=" + wifiDailyTotal + "/" + wifiWeeklyTotal + "/" + wifiMonthlyTotal +
                "/" + wifiCustomRangeTotal + ", mobile D/W/M/B=" + mobileDailyTotal + "/" +
                mobileWeeklyTotal + "/" + mobileMonthlyTotal + "/" + mobileCustomRangeTotal + "}";
    }
}
