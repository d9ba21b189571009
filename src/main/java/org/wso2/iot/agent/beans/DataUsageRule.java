/*
 * Records, for one package, whether its Wi-Fi and its mobile data are turned off. The
 * three-argument constructor fills every field at once, while the empty constructor leaves the
 * package null and both flags false for the setters to fill.
 */
package org.wso2.iot.agent.beans;

public class DataUsageRule {

	String packageName;
	boolean isWifiOff;
	boolean isMobileOff;

	public DataUsageRule(String thisPackageName, boolean thisIsWifiOff, boolean thisIsMobileOff) {
		packageName = thisPackageName;
		isWifiOff = thisIsWifiOff;
		isMobileOff = thisIsMobileOff;
	}

	public DataUsageRule() {

	}

	public boolean isWifiOff() {
		return isWifiOff;
	}

	public void setWifiOff(boolean wifiOff) {
		isWifiOff = wifiOff;
	}

	public boolean isMobileOff() {
		return isMobileOff;
	}

	public void setMobileOff(boolean mobileOff) {
		isMobileOff = mobileOff;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
}
