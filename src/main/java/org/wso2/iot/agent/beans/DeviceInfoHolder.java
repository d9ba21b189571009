/*
 * Immutable row data for the device information list: an icon resource id, a title and a
 * description, all fixed at construction and only read back.
 */
package org.wso2.iot.agent.beans;

/**
 * One row of the device information list.
 */
public class DeviceInfoHolder {

    private final int iconId;
    private final String title;
    private final String description;

    public DeviceInfoHolder(int iconId, String title, String description) {
        this.iconId = iconId;
        this.title = title;
        this.description = description;
    }

    public int getIconId() {
        return iconId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
