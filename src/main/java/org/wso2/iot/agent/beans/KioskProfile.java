/*
 * Carries a kiosk profile as serializable data: restriction start and end times kept as strings, a
 * package names string, one optional block of device-wide settings, and lists of per-user visible
 * apps and per-app settings. Its one piece of logic, getEffectiveBrowserProperties, picks the
 * browser properties for a package: a matching per-app entry with a primary URL wins, and
 * otherwise the device-wide properties are used if they are enabled. Both lists start empty and
 * non-null, while the device-wide block stays null until it is set.
 */
package org.wso2.iot.agent.beans;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class KioskProfile implements Serializable {

    /**
     * Pinned so that serialized profiles stay readable while the class stays compatible; changing
     * it makes earlier serialized instances fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 7127842716454532152L;

    private String cosuProfileRestrictionStartTime;

    private String cosuProfileRestrictionEndTime;

    /**
     * Only read and written through its accessors here; getEffectiveBrowserProperties does not
     * consult it.
     */
    private boolean isDeviceGlobalConfigEnabled;

    /**
     * Lists the apps one named user may see. The list starts empty, and getVisibleAppList hands
     * out the live list rather than a copy.
     */
    public static class UserAppConfigurations implements Serializable {

        /**
         * Each nested serializable class needs its own serialVersionUID, because Java
         * serialization checks versions class by class.
         */
        private static final long serialVersionUID = 2222842716454532152L;
        String username;
        ArrayList<String> visibleAppList = new ArrayList<>();

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public ArrayList<String> getVisibleAppList() {
            return visibleAppList;
        }

        public void setVisibleAppList(ArrayList<String> visibleAppList) {
            this.visibleAppList = visibleAppList;
        }
    }

    /**
     * Device-wide kiosk settings, all private behind accessors; the enclosing class still reads
     * browserProperties directly, which Java allows from an outer class.
     */
    public static class DeviceGlobalConfigurations implements Serializable {

        private static final long serialVersionUID = 4444842716454532152L;

        private boolean isAvailableDeviceInfo;

        private boolean isIdleGraphicsEnabled;

        private boolean isSingleModeApp;

        private boolean isSingleModeAppBuiltForKiosk;

        private boolean isLoginRequired;

        private boolean isMultiUserDevice;

        private boolean keepDisplayAwake;

        private String tenantDomainName;

        private String kioskAppName;

        private String singleModeApp;

        private String displayOrientation;

        private float idleTimeout;

        private String kioskBackgroundImage;

        private String kioskLogoImage;

        private BrowserProperties browserProperties;

        private String idleMediaURL;

        public String getIdleMediaURL() {
            return idleMediaURL;
        }

        public String getKioskBackgroundImage() {
            return kioskBackgroundImage;
        }

        public boolean getIsIdleGraphicsEnabled() {
            return isIdleGraphicsEnabled;
        }

        public float getIdleTimeout() {
            return idleTimeout;
        }

        public BrowserProperties getBrowserProperties() {
            return browserProperties;
        }

        public boolean getIsAvailableDeviceInfo() {
            return isAvailableDeviceInfo;
        }

        public boolean getIsMultiUserDevice() {
            return isMultiUserDevice;
        }

        public boolean getIsLoginRequired() {
            return isLoginRequired;
        }

        public String getKioskLogoImage() {
            return kioskLogoImage;
        }

        public String getKioskAppName() {
            return kioskAppName;
        }

        public String getTenantDomainName() {
            return tenantDomainName;
        }

        public boolean getIsSingleModeApp() {
            return isSingleModeApp;
        }

        public String getSingleModeApp() {
            return singleModeApp;
        }

        public boolean getIsSingleModeAppBuiltForKiosk() {
            return isSingleModeAppBuiltForKiosk;
        }

        public String getDisplayOrientation() {
            return displayOrientation;
        }

        public boolean getKeepDisplayAwake() {
            return keepDisplayAwake;
        }

        public void setIdleMediaURL(String idleMediaURL) {
            this.idleMediaURL = idleMediaURL;
        }

        public void setKioskBackgroundImage(String kioskBackgroundImage) {
            this.kioskBackgroundImage = kioskBackgroundImage;
        }

        public void setIsIdleGraphicsEnabled(boolean isIdleGraphicsEnabled) {
            this.isIdleGraphicsEnabled = isIdleGraphicsEnabled;
        }

        public void setIdleTimeout(float idleTimeout) {
            this.idleTimeout = idleTimeout;
        }

        public void setBrowserProperties(BrowserProperties browserPropertiesObject) {
            this.browserProperties = browserPropertiesObject;
        }

        /**
         * Sets the flag returned by getIsAvailableDeviceInfo.
         */
        public void setAvailableDeviceInfo(boolean isAvailableDeviceInfo) {
            this.isAvailableDeviceInfo = isAvailableDeviceInfo;
        }

        public void setIsMultiUserDevice(boolean isMultiUserDevice) {
            this.isMultiUserDevice = isMultiUserDevice;
        }

        public void setIsLoginRequired(boolean isLoginRequired) {
            this.isLoginRequired = isLoginRequired;
        }

        public void setKioskLogoImage(String kioskLogoImage) {
            this.kioskLogoImage = kioskLogoImage;
        }

        public void setKioskAppName(String kioskAppName) {
            this.kioskAppName = kioskAppName;
        }

        public void setTenantDomainName(String tenantDomainName) {
            this.tenantDomainName = tenantDomainName;
        }

        public void setIsSingleModeApp(boolean isSingleModeApp) {
            this.isSingleModeApp = isSingleModeApp;
        }

        public void setSingleModeApp(String singleModeApp) {
            this.singleModeApp = singleModeApp;
        }

        /**
         * Sets the flag returned by getIsSingleModeAppBuiltForKiosk.
         */
        public void setSingleModeAppBuiltForKiosk(boolean singleModeAppBuiltForKiosk) {
            isSingleModeAppBuiltForKiosk = singleModeAppBuiltForKiosk;
        }

        public void setDisplayOrientation(String displayOrientation) {
            this.displayOrientation = displayOrientation;
        }

        public void setKeepDisplayAwake(boolean keepDisplayAwake) {
            this.keepDisplayAwake = keepDisplayAwake;
        }
    }

    /**
     * Package-private, so code outside this package cannot name this type, although it can still
     * reach the list through getPerAppConfigurations.
     */
    static class PerAppConfigurations implements Serializable {

        private static final long serialVersionUID = 3333842716454532152L;

        /**
         * Must be non-null for every entry when getEffectiveBrowserProperties is called with a
         * package name, because that method calls equalsIgnoreCase on it.
         */
        String appId;

        String displayOrientation;

        BrowserProperties browserProperties;

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getDisplayOrientation() {
            return displayOrientation;
        }

        public void setDisplayOrientation(String displayOrientation) {
            this.displayOrientation = displayOrientation;
        }

        public BrowserProperties getBrowserProperties() {
            return browserProperties;
        }

        public void setBrowserProperties(BrowserProperties browserProperties) {
            this.browserProperties = browserProperties;
        }
    }

    /**
     * Kept as a single string; nothing here splits it into separate names.
     */
    private String kioskPackageNames;

    public ArrayList<PerAppConfigurations> getPerAppConfigurations() {
        return perAppConfigurations;
    }

    public void setPerAppConfigurations(ArrayList<PerAppConfigurations> perAppConfigurations) {
        this.perAppConfigurations = perAppConfigurations;
    }

    /**
     * Starts empty rather than null; setPerAppConfigurations can still store null, and
     * getEffectiveBrowserProperties tolerates that.
     */
    private ArrayList<PerAppConfigurations> perAppConfigurations = new ArrayList<>();

    private DeviceGlobalConfigurations deviceGlobalConfigurations;

    /**
     * Starts empty; the getter returns the live list, so callers can add entries without calling
     * the setter.
     */
    private ArrayList<UserAppConfigurations> userAppConfigurations = new ArrayList<>();

    public ArrayList<UserAppConfigurations> getUserAppConfigurations() {
        return userAppConfigurations;
    }

    public void setUserAppConfigurations(ArrayList<UserAppConfigurations> userAppConfigurations) {
        this.userAppConfigurations = userAppConfigurations;
    }

    /**
     * Returned exactly as stored; nothing here parses the times or checks their format.
     */
    public String getCosuProfileRestrictionStartTime() {
        return cosuProfileRestrictionStartTime;
    }

    public String getCosuProfileRestrictionEndTime() {
        return cosuProfileRestrictionEndTime;
    }

    public DeviceGlobalConfigurations getDeviceGlobalConfigurations() {
        return deviceGlobalConfigurations;
    }

    public String getKioskPackageNames() {
        return kioskPackageNames;
    }

    public void setCosuProfileRestrictionStartTime(String cosuProfileRestrictionStartTime) {
        this.cosuProfileRestrictionStartTime = cosuProfileRestrictionStartTime;
    }

    public void setCosuProfileRestrictionEndTime(String cosuProfileRestrictionEndTime) {
        this.cosuProfileRestrictionEndTime = cosuProfileRestrictionEndTime;
    }

    public boolean isDeviceGlobalConfigEnabled() {
        return isDeviceGlobalConfigEnabled;
    }

    public void setDeviceGlobalConfigEnabled(boolean deviceGlobalConfigEnabled) {
        isDeviceGlobalConfigEnabled = deviceGlobalConfigEnabled;
    }

    public void setDeviceGlobalConfigurations(DeviceGlobalConfigurations deviceGlobalConfigurations) {
        this.deviceGlobalConfigurations = deviceGlobalConfigurations;
    }

    public void setKioskPackageNames(String kioskPackageNames) {
        this.kioskPackageNames = kioskPackageNames;
    }

    /**
     * Returns the browser properties that apply to a package, or null. Per-app entries are
     * searched in list order, and the first one whose appId equals packageName ignoring case, with
     * non-null properties and a non-empty primary URL, is returned. For example, with entries a.b
     * (no URL) then A.B (URL set), asking for a.b returns the A.B properties. If no entry
     * qualifies, the device-wide properties are used, but only when their isBrowserPropertyEnabled
     * flag is true.
     */
    public BrowserProperties getEffectiveBrowserProperties(String packageName) {
        // A null package name or an empty or null list skips the per-app search and goes straight
        // to the device-wide check.
        if (packageName != null && perAppConfigurations != null && perAppConfigurations.size() > 0) {
            for (PerAppConfigurations perAppConfiguration : perAppConfigurations) {
                // TextUtils.isEmpty treats a null URL and an empty URL alike, so an entry without
                // a primary URL is passed over and the search moves on to the next entry.
                if (perAppConfiguration.appId.equalsIgnoreCase(packageName) && perAppConfiguration.browserProperties != null
                        && !TextUtils.isEmpty(perAppConfiguration.browserProperties.getPrimaryURL())) {
                    return perAppConfiguration.browserProperties;
                }
            }
        }
        // Without deviceGlobalConfigurations there are no global properties. The
        // isDeviceGlobalConfigEnabled flag is not consulted here. Global properties are returned
        // without checking their primary URL.
        if (deviceGlobalConfigurations != null && deviceGlobalConfigurations.browserProperties != null && deviceGlobalConfigurations.browserProperties.isBrowserPropertyEnabled) {
            return deviceGlobalConfigurations.browserProperties;
        } else {
            return null;
        }
    }

}
