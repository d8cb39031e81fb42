/*
 * Date helpers: hour differences, picking the earlier or later of two dates, building a Date from
 * LocalDate and LocalTime, and strict ordering of date-time pairs, also as held in DateTimePicker
 * widgets.
 */
package cz.pellero.utility;

import com.github.lgooddatepicker.components.DateTimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import java.time.LocalDate;
import java.time.LocalTime;

public class Time {

    public static double getDifferenceInHours(Date minuend, Date subtracted) {

        // The result is subtracted minus minuend, truncated to whole seconds and then divided,
        // e.g. 90 minutes 30.9 seconds gives 5430 / 3600 = 1.5083; it is negative when subtracted
        // is earlier.
        return ((double) TimeUnit.MILLISECONDS.toSeconds(subtracted.getTime() - minuend.getTime())) / 3600;
    }

    public static Date getMinimum(Date lhs, Date rhs) {

        // When both dates are equal the rhs instance is returned, here and in getMaximum.
        return lhs.before(rhs) ? lhs : rhs;
    }

    public static Date getMaximum(Date lhs, Date rhs) {

        return lhs.after(rhs) ? lhs : rhs;
    }

    public static Date convertLocalDateTimeToDate(LocalDate localDate, LocalTime localTime) {

        // Uses the default time zone, and any sub-second part of the time is dropped.
        Calendar date = Calendar.getInstance();

        date.set(Calendar.DAY_OF_MONTH, localDate.getDayOfMonth());
        date.set(Calendar.MONTH, localDate.getMonthValue() - 1);
        date.set(Calendar.YEAR, localDate.getYear());

        date.set(Calendar.HOUR_OF_DAY, localTime.getHour());
        date.set(Calendar.MINUTE, localTime.getMinute());
        date.set(Calendar.SECOND, localTime.getSecond());
        date.set(Calendar.MILLISECOND, 0);

        return date.getTime();
    }

    /**
     * Ordering is strict, so an identical date and time return false.
     */
    public static boolean isAfter(LocalDate lhsDate, LocalTime lhsTime, LocalDate rhsDate, LocalTime rhsTime) {

        if (lhsDate.isAfter(rhsDate)) {

            return true;

        } else if (lhsDate.isEqual(rhsDate) && lhsTime.isAfter(rhsTime)) {

            return true;
        }

        return false;
    }

    public static boolean isAfter(DateTimePicker lhs, DateTimePicker rhs) {

        return isAfter(lhs.datePicker.getDate(), lhs.timePicker.getTime(), rhs.datePicker.getDate(), rhs.timePicker.getTime());
    }

}
