package cz.pellero.userinterface;

import cz.pellero.time.Day;
import cz.pellero.time.TimePicker;
import cz.pellero.time.WrongTimeException;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Workplace report settings of one probe: the days of the week included in the report and the working time of
 * each day.
 *
 */
public class WorkplaceReportPanel extends JPanel {
    private final String probeName;
    
    private final JCheckBox[] includedCheckBoxes = new JCheckBox[Day.values().length];
    private final TimePicker[] startTimePickers = new TimePicker[Day.values().length];
    private final TimePicker[] endTimePickers = new TimePicker[Day.values().length];
    
    /**
     * Panels of all the probes of the report.
     */
    private WorkplaceReportPanel[] panels = new WorkplaceReportPanel[0];
    
    public WorkplaceReportPanel(String probeName) {
        super(new BorderLayout());
        this.probeName = probeName;
        
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(Day.getStart(new Date()));
        calendar.set(Calendar.HOUR_OF_DAY, 8);
        final Date defaultStart = calendar.getTime();
        calendar.set(Calendar.HOUR_OF_DAY, 16);
        final Date defaultEnd = calendar.getTime();
        
        JPanel daysPanel = new JPanel(new GridBagLayout()) {{
            setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        }};
        GridBagConstraints layoutConstraints = new GridBagConstraints() {{
            ipadx = 10;
            ipady = 2;
        }};
        
        for (Day day : Day.values()) {
            int index = day.ordinal();
            // working days are included by default
            includedCheckBoxes[index] = new JCheckBox(day.name().charAt(0) + day.name().substring(1).toLowerCase(),
                    day != Day.SATURDAY && day != Day.SUNDAY);
            startTimePickers[index] = new TimePicker(defaultStart);
            endTimePickers[index] = new TimePicker(defaultEnd);
            
            layoutConstraints.gridy = index;
            layoutConstraints.gridx = 0;
            layoutConstraints.anchor = GridBagConstraints.LINE_START;
            daysPanel.add(includedCheckBoxes[index], layoutConstraints);
            layoutConstraints.gridx = 1;
            daysPanel.add(startTimePickers[index].getComponent(), layoutConstraints);
            layoutConstraints.gridx = 2;
            daysPanel.add(new JLabel("to"), layoutConstraints);
            layoutConstraints.gridx = 3;
            daysPanel.add(endTimePickers[index].getComponent(), layoutConstraints);
        }
        
        JButton applyToAllButton = new JButton("Apply to all probes") {{
            addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    for (WorkplaceReportPanel panel : panels) {
                        panel.setSchedule(WorkplaceReportPanel.this);
                    }
                }
            });
        }};
        JPanel applyToAllPanel = new JPanel() {{
            add(applyToAllButton);
        }};
        
        add(daysPanel, BorderLayout.CENTER);
        add(applyToAllPanel, BorderLayout.SOUTH);
    }
    
    public String getProbeName() {
        return probeName;
    }
    
    /**
     * Hands the panel the panels of all the probes, to which its schedule can be applied.
     * @param panels panels of all the probes
     */
    public void setPanels(WorkplaceReportPanel[] panels) {
        this.panels = panels;
    }
    
    /**
     * Copies the included days and times of another panel.
     * @param source panel to copy from
     */
    private void setSchedule(WorkplaceReportPanel source) {
        for (Day day : Day.values()) {
            int index = day.ordinal();
            includedCheckBoxes[index].setSelected(source.isIncluded(day));
            getTextField(startTimePickers[index]).setText(getTextField(source.startTimePickers[index]).getText());
            getTextField(endTimePickers[index]).setText(getTextField(source.endTimePickers[index]).getText());
        }
    }
    
    private static JTextField getTextField(TimePicker timePicker) {
        return (JTextField) timePicker.getComponent();
    }
    
    /**
     * Checks the times of the included days.
     * @return false if a time of an included day is wrong or its start is not before its end
     */
    public boolean validateForm() {
        for (Day day : Day.values()) {
            if (!isIncluded(day)) {
                continue;
            }
            if (!startTimePickers[day.ordinal()].isValid() || !endTimePickers[day.ordinal()].isValid()) {
                return false;
            }
            if (!getStart(day).before(getEnd(day))) {
                return false;
            }
        }
        return true;
    }
    
    public boolean isIncluded(Day day) {
        return includedCheckBoxes[day.ordinal()].isSelected();
    }
    
    public Date getStart(Day day) {
        return toDate(startTimePickers[day.ordinal()]);
    }
    
    public Date getEnd(Day day) {
        return toDate(endTimePickers[day.ordinal()]);
    }
    
    /**
     * Converts the picked time to today's date at that time.
     * @param timePicker time picker
     * @return the date, at midnight if the time is wrong (only an excluded day may keep a wrong time)
     */
    private static Date toDate(TimePicker timePicker) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(Day.getStart(new Date()));
        try {
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHours());
            calendar.set(Calendar.MINUTE, timePicker.getMinutes());
        } catch (WrongTimeException exception) {
            return Day.getStart(calendar.getTime());
        }
        return calendar.getTime();
    }
}
