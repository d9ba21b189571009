/*
 * Checks the agent's utility helpers against fixed expected values: calendar-period and
 * billing-cycle comparisons on timestamps built by a local helper, conversion of a stored server
 * operation, storage of string maps and sets in shared preferences, and formatting of byte counts.
 * The preference test needs an Android Context, which the Robolectric runner supplies.
 */
package org.wso2.iot.agent.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.wso2.iot.agent.beans.KioskProfile;
import org.wso2.iot.agent.beans.ServerOperation;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * clear() zeroes every field first, so minutes, seconds and milliseconds are 0 rather than the
     * current time; months are zero-based, so pass Calendar constants, and the default time zone
     * applies.
     */
    private static long at(int year, int month, int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, 0);
        return calendar.getTimeInMillis();
    }

    @Test
    public void periodsFollowTheCalendar() {
        // 14 Dec 2026 is a Monday, so 16 Dec falls in its week and 22 Dec in the next, whichever
        // day the locale starts weeks on.
        long mondayMorning = at(2026, Calendar.DECEMBER, 14, 9);
        // 09:59 is still the 9 o'clock hour, while 10:00 exactly starts the next one.
        assertTrue(DateUtils.isTimestampsWithinSameHour(mondayMorning, mondayMorning + 59 * 60 * 1000));
        assertFalse(DateUtils.isTimestampsWithinSameHour(mondayMorning, at(2026, Calendar.DECEMBER, 14, 10)));
        assertFalse(DateUtils.isTimestampsWithinSameDay(mondayMorning, at(2026, Calendar.DECEMBER, 15, 9)));
        assertTrue(DateUtils.isTimestampsWithinSameWeek(mondayMorning, at(2026, Calendar.DECEMBER, 16, 9)));
        assertFalse(DateUtils.isTimestampsWithinSameWeek(mondayMorning, at(2026, Calendar.DECEMBER, 22, 9)));
        // Same month and day a year apart must differ, so the year counts too.
        assertFalse(DateUtils.isTimestampsWithinSameMonth(at(2026, Calendar.DECEMBER, 1, 0), at(2027, Calendar.DECEMBER, 1, 0)));
    }

    @Test
    public void billingCycleStartsOnTheBillingDay() {
        // a cycle from the 10th: 12 Nov and 9 Dec share it, 9 Dec and 10 Dec don't
        assertTrue(DateUtils.isTimestampsWithinLastBillingCycle(at(2026, Calendar.NOVEMBER, 12, 8),
                at(2026, Calendar.DECEMBER, 9, 23), 10));
        // These are only an hour apart, but 10 Dec 00:00 opens a new cycle.
        assertFalse(DateUtils.isTimestampsWithinLastBillingCycle(at(2026, Calendar.DECEMBER, 9, 23),
                at(2026, Calendar.DECEMBER, 10, 0), 10));
        // a billing day past the month's end starts the cycle on its last day
        assertTrue(DateUtils.isTimestampsWithinLastBillingCycle(at(2027, Calendar.FEBRUARY, 28, 1),
                at(2027, Calendar.MARCH, 30, 1), 31));
        // February 2027 has 28 days, so the cycle for day 31 starts on the 28th and the 27th lies
        // before it.
        assertFalse(DateUtils.isTimestampsWithinLastBillingCycle(at(2027, Calendar.FEBRUARY, 27, 1),
                at(2027, Calendar.FEBRUARY, 28, 1), 31));
    }

    @Test
    public void storedOperationKeepsServerIdAndProfileWithoutGlobalsHasNoBrowser() {
        ServerOperation stored = new ServerOperation();
        stored.setId(1);
        stored.setOperationId(42);
        // The converted operation takes the server's operation id 42, not the local id 1.
        assertEquals(42, stored.convertToOperation("COMPLETED").getId());
        // A new profile with no settings yields null browser properties here.
        assertNull(new KioskProfile().getEffectiveBrowserProperties("com.example.app"));
    }

    @Test
    public void stringMapsRoundTripAndAreNeverNull() {
        // Robolectric resets shared preferences between tests, so the key starts absent and must
        // read back as an empty map, not null.
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(Preference.getStringMap(context, "queue").isEmpty());
        Map<String, String> queue = new HashMap<>();
        queue.put("7", "{\"id\":7}");
        Preference.putStringMap(context, "queue", queue);
        assertEquals(queue, Preference.getStringMap(context, "queue"));
        Preference.upsertStringSet(context, "set", "A");
        Preference.upsertStringSet(context, "set", "B");
        // Two distinct values upserted add up to a set of two, read straight from the private
        // preferences file the helper writes to.
        assertEquals(2, context.getSharedPreferences("org.wso2.iot.agent", Context.MODE_PRIVATE)
                .getStringSet("set", null).size());
    }

    @Test
    public void sizesAreShownInTheirUnit() {
        assertEquals("0.00 MB", UnitConversionUtil.formatSizeInMbOrGB(0));
        // 1536 * 1024 = 1,572,864 bytes, which is 1.5 times 1024 squared, so units step by 1024.
        assertEquals("1.50 MB", UnitConversionUtil.formatSizeInMbOrGB(1536 * 1024));
        // 2L keeps the product long, since 2,147,483,648 is one past Integer.MAX_VALUE and would
        // overflow as an int.
        assertEquals("2.00 GB", UnitConversionUtil.formatSizeInMbOrGB(2L * 1024 * 1024 * 1024));
        assertEquals("512.00 B", UnitConversionUtil.convertBytesToOther(512));
        // Exactly 1024 bytes moves up to KB, while 512 stays in bytes.
        assertEquals("1.00 KB", UnitConversionUtil.convertBytesToOther(1024));
        // 3999 ms gives 3, so the fraction is dropped, not rounded.
        assertEquals(3, UnitConversionUtil.msToSeconds(3999));
    }
}
