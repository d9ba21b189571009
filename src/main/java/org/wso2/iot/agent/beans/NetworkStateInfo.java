/*
 * Holds one record of network use: a date label, consumption counts for Wi-Fi, for mobile data and
 * for the total, and the time spent on each network as preformatted strings. The constructor sets
 * all six fields, and setters can change any of them afterwards.
 */
package org.wso2.iot.agent.beans;

public class NetworkStateInfo {
    /**
     * Kept as a string; no format is enforced or parsed here.
     */
    private String date;
    private long wifiConsumption;
    private long mobileDataConsumption;
    /**
     * Stored, not computed, so nothing keeps it equal to the sum of the two parts. For example,
     * constructing with 300 Wi-Fi, 200 mobile and 500 total and then calling
     * setWifiConsumption(400) still leaves getTotalDataConsumption returning 500.
     */
    private long totalDataConsumption;
    /**
     * Both times are strings, so they cannot be added or compared as numbers without parsing them
     * first.
     */
    private String timeSpentOnWifi;
    private String timeSpentOnMobileData;

    public NetworkStateInfo(String date, long wifiConsumption, long mobileDataConsumption, long totalDataConsumption,
                            String timeSpentOnWifi, String timeSpentOnMobileData) {
        this.date = date;
        this.wifiConsumption = wifiConsumption;
        this.mobileDataConsumption = mobileDataConsumption;
        this.totalDataConsumption = totalDataConsumption;
        this.timeSpentOnWifi = timeSpentOnWifi;
        this.timeSpentOnMobileData = timeSpentOnMobileData;
    }

    public long getTotalDataConsumption() {
        return totalDataConsumption;
    }

    public void setTotalDataConsumption(long totalDataConsumption) {
        this.totalDataConsumption = totalDataConsumption;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public long getWifiConsumption() {
        return wifiConsumption;
    }

    public void setWifiConsumption(long wifiConsumption) {
        this.wifiConsumption = wifiConsumption;
    }

    public long getMobileDataConsumption() {
        return mobileDataConsumption;
    }

    public void setMobileDataConsumption(long mobileDataConsumption) {
        this.mobileDataConsumption = mobileDataConsumption;
    }

    public String getTimeSpentOnWifi() {
        return timeSpentOnWifi;
    }

    public void setTimeSpentOnWifi(String timeSpentOnWifi) {
        this.timeSpentOnWifi = timeSpentOnWifi;
    }

    public String getTimeSpentOnMobileData() {
        return timeSpentOnMobileData;
    }

    public void setTimeSpentOnMobileData(String timeSpentOnMobileData) {
        this.timeSpentOnMobileData = timeSpentOnMobileData;
    }
}
