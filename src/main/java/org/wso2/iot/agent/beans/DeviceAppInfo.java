/*
 * Plain holder for one installed app as a list entry: its package name, its label and a flag for
 * the permission being asked about, each with a getter and setter. The flag starts false until it
 * is set.
 */
package org.wso2.iot.agent.beans;

/**
 * An installed app: package name, label and whether it holds the permission asked about.
 */
public class DeviceAppInfo {

    private String packagename;
    private String appname;
    private boolean permissionGranted;

    public String getPackagename() {
        return packagename;
    }

    public void setPackagename(String packagename) {
        this.packagename = packagename;
    }

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public boolean isPermissionGranted() {
        return permissionGranted;
    }

    public void setPermissionGranted(boolean permissionGranted) {
        this.permissionGranted = permissionGranted;
    }
}
