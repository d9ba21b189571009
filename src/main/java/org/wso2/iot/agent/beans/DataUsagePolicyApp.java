/*
 * Holds one app's data usage policy as plain mutable fields with no validation: the package it
 * applies to, an allowed amount and a separate unit string for that amount, a network type, a
 * period given as a type code plus a length, and a flag saying whether blocking is allowed. Each
 * field keeps Java's default of null, 0 or false until its setter is called.
 */
package org.wso2.iot.agent.beans;

public class DataUsagePolicyApp {
	String packageName;
	int allowedData;
	String networkType;
	int periodTimeType;
	int periodTime;

	String allowedDataType;
	boolean allowBlock;

	public boolean isAllowBlock() {
		return allowBlock;
	}

	public void setAllowBlock(boolean allowBlock) {
		this.allowBlock = allowBlock;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public int getAllowedData() {
		return allowedData;
	}

	public void setAllowedData(int allowedData) {
		this.allowedData = allowedData;
	}

	public String getAllowedDataType() {
		return allowedDataType;
	}

	public void setAllowedDataType(String allowedDataType) {
		this.allowedDataType = allowedDataType;
	}

	public String getNetworkType() {
		return networkType;
	}

	public void setNetworkType(String networkType) {
		this.networkType = networkType;
	}

	public int getPeriodTimeType() {
		return periodTimeType;
	}

	public void setPeriodTimeType(int periodTimeType) {
		this.periodTimeType = periodTimeType;
	}

	public int getPeriodTime() {
		return periodTime;
	}

	public void setPeriodTime(int periodTime) {
		this.periodTime = periodTime;
	}
}
