package cz.pellero.time;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import javax.swing.JComponent;

/**
 * Date picker helper class.
 *
 */
public class DatePicker {
    private final com.github.lgooddatepicker.components.DatePicker datePicker = new com.github.lgooddatepicker.components.DatePicker();
    
    public DatePicker(Date date) {
        datePicker.setDate(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    }
    
    /**
     * Gets the picked date (at the start of the day).
     * @return the date, or null while the field is empty
     */
    public Date getDate() {
        final LocalDate date = datePicker.getDate();
        if(date == null) {
            return null;
        }
        
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
    
    public JComponent getComponent() {
        return datePicker;
    }
}
