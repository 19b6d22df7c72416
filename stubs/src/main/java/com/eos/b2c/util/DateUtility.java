package com.eos.b2c.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Stand-in for the maker's date helper.
 */
public class DateUtility {

    /**
     * Calendar month arithmetic: 31 January plus one month is the last day of February.
     */
    public static Date addMonthsToDate(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }
}
