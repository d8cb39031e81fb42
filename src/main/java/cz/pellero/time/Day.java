/*
 * Maps Calendar weekday numbers onto this enum, and moves a Date to the first or last millisecond
 * of its day in the default time zone. Both of these go through the private setTime helper, which
 * returns a new Date.
 */
package cz.pellero.time;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Days of the week with helpers for manipulation with dates.
 *
 */
public enum Day {
    MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY;
    
    /**
     * Numbers outside Calendar.SUNDAY (1) to Calendar.SATURDAY (7) give null; ordinals differ from
     * Calendar numbers, so Calendar.MONDAY (2) maps to MONDAY, whose ordinal is 0.
     */
    public static Day convertFromCalendar(int day) {
        return new HashMap<Integer, Day>() {{
            put(Calendar.MONDAY, MONDAY);
            put(Calendar.TUESDAY, TUESDAY);
            put(Calendar.WEDNESDAY, WEDNESDAY);
            put(Calendar.THURSDAY, THURSDAY);
            put(Calendar.FRIDAY, FRIDAY);
            put(Calendar.SATURDAY, SATURDAY);
            put(Calendar.SUNDAY, SUNDAY);
        }}.get(day);
    }
    
    private static Date setTime(Date date, int hour, int minute, int second, int millisecond) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, millisecond);
        
        return calendar.getTime();
    }
    
    public static Date getStart(Date date) {
        return setTime(date, 0, 0, 0, 0);
    }
    
    public static Date getEnd(Date date) {
        return setTime(date, 23, 59, 59, 999);
    }
}
