package com.tellanix.uim.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

/**
 * The chat list labels a conversation's last message by day band: today shows the time, yesterday
 * a word, this year month/day, older dates year/month/day. These are the checks it uses.
 */
@RunWith(RobolectricTestRunner.class)
public class DateUtils2Test {

    private static Date daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        return c.getTime();
    }

    @Test
    public void dayBandsOfTheChatListTimeLabel() {
        Date today = daysAgo(0);
        assertTrue(DateUtils2.isSameDay(today));
        assertFalse(DateUtils2.isYesterday(today));

        Date yesterday = daysAgo(1);
        assertFalse(DateUtils2.isSameDay(yesterday));
        assertTrue(DateUtils2.isYesterday(yesterday));

        Date twoDaysAgo = daysAgo(2);
        assertFalse(DateUtils2.isSameDay(twoDaysAgo));
        assertFalse(DateUtils2.isYesterday(twoDaysAgo));

        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        assertFalse(DateUtils2.isSameYear(lastYear.getTime()));
        assertTrue(DateUtils2.isSameYear(today));
    }
}
