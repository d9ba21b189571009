/*
 * Holds five flags, one each for hour, day, week, month and a custom period, which are handed to
 * ScreenUsageStatus.addEvent. All start false and are set independently, so nothing here stops
 * several of them being true at the same time.
 */
package org.wso2.iot.agent.beans;

public class ScreenUsagePolicyControl {
    boolean isSameDay;
    boolean isSameHour;
    boolean isSameWeek;
    boolean isSameMonth;
    boolean isSameCustomPeriod;

    public boolean isSameDay() {
        return isSameDay;
    }

    public void setSameDay(boolean sameDay) {
        isSameDay = sameDay;
    }

    public boolean isSameHour() {
        return isSameHour;
    }

    public void setSameHour(boolean sameHour) {
        isSameHour = sameHour;
    }

    public boolean isSameWeek() {
        return isSameWeek;
    }

    public void setSameWeek(boolean sameWeek) {
        isSameWeek = sameWeek;
    }

    public boolean isSameMonth() {
        return isSameMonth;
    }

    public void setSameMonth(boolean sameMonth) {
        isSameMonth = sameMonth;
    }

    public boolean isSameCustomPeriod() {
        return isSameCustomPeriod;
    }

    public void setSameCustomPeriod(boolean sameCustomPeriod) {
        isSameCustomPeriod = sameCustomPeriod;
    }
}
