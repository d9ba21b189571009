/*
 * Builds a firmware version string by pulling the dotted version number from the system build ID
 * and from a software version text file, removing the dots, and joining the two results. Both
 * sources go through the same regular expression, and a failure in either makes getFirmwareVersion
 * answer "Not Available". The other two public methods return the raw sources.
 */
package org.wso2.iot.agent.api;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.wso2.iot.agent.utils.CommonUtils;

public class CustomDeviceInfo {

    private static final String TAG = DeviceInfo.class.getSimpleName();

    /**
     * Read once when the class is loaded, and reused by both getFirmwareVersion and
     * getFirmwareAppVersion.
     */
    static String contents = CommonUtils.readTextFile("/etc/softwareVersion.txt");

    public static String getFirmwareVersion(Context context) {
        String systemVersion;
        String appVersion;
        // Build.ID is uppercased so its letter part can match the uppercase-only pattern; the file
        // contents are used exactly as read.
        String osBuildVersion = Build.ID.toUpperCase();

        try {
            systemVersion = getFirmwareVersionFromStringPattern(osBuildVersion);
            appVersion = getFirmwareVersionFromStringPattern(contents);

            // Concatenated without a separator, so a system part "123" and an app part "456" give
            // "123456".
            String firmwareInfo = systemVersion + appVersion;
            Log.d(TAG, firmwareInfo);
            return firmwareInfo;
        } catch (Exception e) {
            Log.e(TAG, "Error wile getting " + e);
            return "Not Available";
        }
    }

    private static String getFirmwareVersionFromStringPattern(String inputString) throws Exception {
        String outputVersion;
        Pattern pattern;
        // A version, an underscore, four or more uppercase letters or digits, an underscore and
        // six digits. Only the first group is kept, so "1.2.3_AB12_123456" yields "123".
        final String firmwarePattern = "(\\d+\\.\\d+\\.\\d+)_[A-Z0-9]{4,}_\\d{6}";
        pattern = Pattern.compile(firmwarePattern);
        Matcher matcher = pattern.matcher(inputString);
        if (matcher.find() && matcher.groupCount() == 1) {
            outputVersion = matcher.group(1);
            outputVersion = outputVersion.replaceAll("\\.", "");
            return outputVersion;
        }
        // A part that does not match makes getFirmwareVersion answer "Not Available".
        throw new Exception("InputString does not match required pattern: " + inputString);
    }

    public static String getFirmwareAppVersion() {
        return contents.replace("\n", "");
    }

    public static String getFirmwareSystemVersion() {
        return Build.ID.toUpperCase();
    }
}
