/*
 * Wraps a centred text field that shows a time as HH:mm and parses hours and minutes back out of
 * whatever the user typed; each getter re-validates and re-parses the current text on every call.
 */
package cz.pellero.time;

import java.awt.Dimension;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Time picker helper class.
 *
 */
public class TimePicker {
    JTextField timeTextField = new JTextField() {{
        setPreferredSize(new Dimension(40, 27));
        setHorizontalAlignment(JTextField.CENTER);
    }};
    
    public TimePicker(Date date) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        
        timeTextField.setText(String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)) + ":" +
                              String.format("%02d", calendar.get(Calendar.MINUTE)));
    }
    
    public boolean isValid() {
        final String[] parts = timeTextField.getText().split(":");
        // split drops trailing empty strings, so "12:" yields one part and is rejected, as is
        // "1:2:3".
        if(parts.length != 2) return false;

        // At most nine digits keeps parseInt within int range; a leading minus passes here but
        // fails the range checks, so "7:5" is valid while "24:00" and "-1:00" are not.
        if(!parts[0].matches("^-?\\d{1,9}$") || !parts[1].matches("^-?\\d{1,9}$")) return false;

        final int hours = Integer.parseInt(parts[0]);
        if(hours < 0 || hours > 23) return false;

        final int minutes = Integer.parseInt(parts[1]);
        if(minutes < 0 || minutes > 59) return false;

        return true;
    }
    
    public int getMinutes() throws WrongTimeException {
        if(!isValid()) throw new WrongTimeException();
        
        return Integer.parseInt(timeTextField.getText().split(":")[1]);
    }
    
    public int getHours() throws WrongTimeException {
        if(!isValid()) throw new WrongTimeException();
        
        return Integer.parseInt(timeTextField.getText().split(":")[0]);
    }
    
    public JComponent getComponent() {
        return timeTextField;
    }
}
