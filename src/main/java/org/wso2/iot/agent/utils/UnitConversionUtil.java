package org.wso2.iot.agent.utils;

import java.util.Locale;

/**
 * Formats byte counts and durations for display.
 */
public class UnitConversionUtil {
    private static final double KB = 1024;
    private static final double MB = KB * 1024;
    private static final double GB = MB * 1024;

    /**
     * The size in MB, or in GB from one GB on, with two decimals.
     */
    public static String formatSizeInMbOrGB(long bytes) {
        if (bytes >= GB) {
            return String.format(Locale.US, "%.2f GB", bytes / GB);
        }
        return String.format(Locale.US, "%.2f MB", bytes / MB);
    }

    public static long msToSeconds(long milliseconds) {
        return milliseconds / 1000;
    }

    /**
     * The amount in the largest unit that keeps it at one or more: B, KB, MB or GB.
     */
    public static String convertBytesToOther(double bytes) {
        if (bytes >= GB) {
            return String.format(Locale.US, "%.2f GB", bytes / GB);
        } else if (bytes >= MB) {
            return String.format(Locale.US, "%.2f MB", bytes / MB);
        } else if (bytes >= KB) {
            return String.format(Locale.US, "%.2f KB", bytes / KB);
        }
        return String.format(Locale.US, "%.2f B", bytes);
    }
}
