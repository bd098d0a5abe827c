/*
 * Wraps a Date in a new GregorianCalendar using the default time zone and locale, for
 * calendar-field arithmetic.
 */
package com.drarara.commons.util.time;

import java.util.Date;
import java.util.GregorianCalendar;

public final class DateUtils {

    private DateUtils() {
    }

    public static GregorianCalendar toCalendar(Date pDate) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(pDate);
        return calendar;
    }
}
