package com.solnolix.koalasdk.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /**
     * Returns the date moved by the given number of days; a negative number goes back.
     */
    public static Date addDay(Date date, int days) {
        Calendar calendar = getCalendar(date);
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }

    public static Calendar getCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
