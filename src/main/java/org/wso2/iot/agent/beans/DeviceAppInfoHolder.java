/*
 * Pairs a DeviceAppInfo with a DataUsageHistory so both travel as one value. The explicit
 * two-argument constructor means there is no no-argument constructor, so both must be supplied at
 * creation; either can be replaced later, and nothing here checks them for null.
 */
package org.wso2.iot.agent.beans;

public class DeviceAppInfoHolder {

    public DeviceAppInfo getDeviceAppInfo() {
        return deviceAppInfo;
    }

    public void setDeviceAppInfo(DeviceAppInfo deviceAppInfo) {
        this.deviceAppInfo = deviceAppInfo;
    }

    public DataUsageHistory getDataUsageHistory() {
        return dataUsageHistory;
    }

    public void setDataUsageHistory(DataUsageHistory dataUsageHistory) {
        this.dataUsageHistory = dataUsageHistory;
    }

    public DeviceAppInfoHolder(DeviceAppInfo deviceAppInfo,
                               DataUsageHistory dataUsageHistory) {
        this.deviceAppInfo = deviceAppInfo;
        this.dataUsageHistory = dataUsageHistory;
    }

    DeviceAppInfo deviceAppInfo;
    DataUsageHistory dataUsageHistory;
}
