/*
 * Combines a DatePicker and a TimePicker, both built from one Date, into a single Swing component,
 * and merges their values back into a Date. getDate takes the calendar day from the date picker
 * and replaces hour and minute with those parsed from the time field. It throws WrongDateException
 * when no date is chosen and passes on WrongTimeException from the time field. The static factory
 * instead builds an LGoodDatePicker DateTimePicker preset from a Date.
 */
package cz.pellero.time;

import com.github.lgooddatepicker.components.DatePickerSettings;
import com.github.lgooddatepicker.components.TimePickerSettings;

import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import java.time.LocalDate;
import java.time.LocalTime;

/**
 * Date time picker helper class.
 *
 */
public class DateTimePicker {
    private final DatePicker datePicker;
    private final TimePicker timePicker;
    
    public DateTimePicker(Date date) {
        datePicker = new DatePicker(date);
        timePicker = new TimePicker(date);
    }
    
    public Date getDate() throws WrongTimeException, WrongDateException {
        if(datePicker.getDate() == null) {
            throw new WrongDateException();
        }
        
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(datePicker.getDate());
        calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHours());
        calendar.set(Calendar.MINUTE, timePicker.getMinutes());
        
        return calendar.getTime();
    }
    
    public JComponent getComponent() {
        final JPanel timePickerPanel = new JPanel() {{
            setBorder(BorderFactory.createEmptyBorder(0, -5, 3, -5));
            add(timePicker.getComponent());
        }};
        
        return new JPanel() {{
            add(datePicker.getComponent());
            add(timePickerPanel);
        }};
    }
    
    public static com.github.lgooddatepicker.components.DateTimePicker createDateTimePicker(final DatePickerSettings dateSettings, final TimePickerSettings timeSettings, final Date initialDate) {
        final Calendar initialDateCalendar = Calendar.getInstance();
        initialDateCalendar.setTime(initialDate);

        // The date settings are copied before use, while the time settings object is passed in as
        // given.
        return new com.github.lgooddatepicker.components.DateTimePicker(dateSettings.copySettings(), timeSettings) {{
            // Calendar months count from 0 and LocalDate months from 1, so March is 2 here and
            // becomes 3; the seconds of the initial date are dropped.
            getDatePicker().setDate(LocalDate.of(initialDateCalendar.get(Calendar.YEAR), initialDateCalendar.get(Calendar.MONTH) + 1, initialDateCalendar.get(Calendar.DAY_OF_MONTH)));
            getTimePicker().setTime(LocalTime.of(initialDateCalendar.get(Calendar.HOUR_OF_DAY), initialDateCalendar.get(Calendar.MINUTE)));
        }};
    }
}
