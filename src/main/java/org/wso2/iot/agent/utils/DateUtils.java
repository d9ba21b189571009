package org.wso2.iot.agent.utils;

import java.util.Calendar;

/**
 * Tells whether two time stamps fall in the same period of the calendar.
 */
public class DateUtils {

    public static boolean isTimestampsWithinSameHour(long first, long second) {
        return isTimestampsWithinSameDay(first, second) &&
                calendarOf(first).get(Calendar.HOUR_OF_DAY) == calendarOf(second).get(Calendar.HOUR_OF_DAY);
    }

    public static boolean isTimestampsWithinSameDay(long first, long second) {
        return isSame(first, second, Calendar.YEAR, Calendar.DAY_OF_YEAR);
    }

    public static boolean isTimestampsWithinSameWeek(long first, long second) {
        return weekStart(first) == weekStart(second);
    }

    public static boolean isTimestampsWithinSameMonth(long first, long second) {
        return isSame(first, second, Calendar.YEAR, Calendar.MONTH);
    }

    /**
     * Whether both time stamps are in the same billing cycle, a cycle starting on the billing day
     * of each month (the month's last day where the month is shorter).
     */
    public static boolean isTimestampsWithinLastBillingCycle(long first, long second, int billingDay) {
        return billingCycleStart(first, billingDay) == billingCycleStart(second, billingDay);
    }

    private static long billingCycleStart(long timestamp, int billingDay) {
        Calendar calendar = startOfDay(timestamp);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        if (day < Math.min(billingDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.MONTH, -1);
        }
        calendar.set(Calendar.DAY_OF_MONTH, Math.min(billingDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        return calendar.getTimeInMillis();
    }

    private static long weekStart(long timestamp) {
        Calendar calendar = startOfDay(timestamp);
        while (calendar.get(Calendar.DAY_OF_WEEK) != calendar.getFirstDayOfWeek()) {
            calendar.add(Calendar.DATE, -1);
        }
        return calendar.getTimeInMillis();
    }

    private static boolean isSame(long first, long second, int yearField, int periodField) {
        Calendar firstCalendar = calendarOf(first);
        Calendar secondCalendar = calendarOf(second);
        return firstCalendar.get(yearField) == secondCalendar.get(yearField) &&
                firstCalendar.get(periodField) == secondCalendar.get(periodField);
    }

    private static Calendar startOfDay(long timestamp) {
        Calendar calendar = calendarOf(timestamp);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private static Calendar calendarOf(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return calendar;
    }
}
