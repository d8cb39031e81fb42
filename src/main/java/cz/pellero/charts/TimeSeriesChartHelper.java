/*
 * Opens a dialog where the user picks a start and end date-time for a chart's time axis. The
 * pickers start from the part of the current axis range that holds data, or from the whole axis
 * range when no data falls in it. Both pickers share one set of settings that forbid empty dates
 * and times. Apply checks the order of the two values: if the start is after the end it shows an
 * error and leaves the dialog open, otherwise it sets the axis range and closes the dialog.
 */
package cz.pellero.charts;

import com.github.lgooddatepicker.components.DatePickerSettings;
import com.github.lgooddatepicker.components.DateTimePicker;
import com.github.lgooddatepicker.components.TimePickerSettings;

import cz.pellero.utility.Time;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.jfree.data.time.DateRange;

/**
 * Class with helper methods for the {@link TimeSeriesChart}
 */
public class TimeSeriesChartHelper {
  /**
   * Changes range for a supplied chart
   *
   * @param chart              {@link TimeSeriesChart} instance to change the range for
   * @param positionRelativeTo Position for the resulting date range dialog to be relative to
   */
  public static void changeRange(TimeSeriesChart chart, Component positionRelativeTo) {
    DateRange range = chart.getSelectedDateRange();
    // getSelectedDateRange gives null when no dataset overlaps the visible axis range, so the full
    // visible range is used as the starting value.
    if (range == null) {
      range = new DateRange(chart.getXYPlot().getDomainAxis().getRange());
    }

    // Forbidding empty dates and times means the pickers always hold a value, which the Apply
    // handler converts without a null check.
    DatePickerSettings datePickerSettings = new DatePickerSettings() {{
      setAllowEmptyDates(false);
    }};

    TimePickerSettings timePickerSettings = new TimePickerSettings() {{
      setAllowEmptyTimes(false);
      use24HourClockFormat();
    }};

    DateTimePicker fromDateTimePicker = cz.pellero.time.DateTimePicker.createDateTimePicker(
        datePickerSettings,
        timePickerSettings,
        range.getLowerDate());

    DateTimePicker toDateTimePicker = cz.pellero.time.DateTimePicker.createDateTimePicker(
        datePickerSettings,
        timePickerSettings,
        range.getUpperDate());

    JPanel dateSelectionPanel = new JPanel() {{
      add(fromDateTimePicker);
      add(new JLabel(" to "));
      add(toDateTimePicker);
    }};

    JDialog dateRangeSelectionDialog = new JDialog() {{
      setTitle("Change date range");
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      setResizable(false);
      setLocationRelativeTo(positionRelativeTo);
    }};
    cz.pellero.utility.JDialog.disposeOnEscapeKey(dateRangeSelectionDialog);

    JButton applyButton = new JButton("Apply!") {{
      addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
          // Returning here keeps the dialog open so the user can correct the dates.
          if (Time.isAfter(fromDateTimePicker, toDateTimePicker)) {
            JOptionPane.showMessageDialog(positionRelativeTo,
                "First date needs to be before second date.",
                "Wrong date order",
                JOptionPane.ERROR_MESSAGE);

            return;
          }

          // Setting an explicit range turns off auto range on the axis, so the view stays fixed
          // until resetDomainZoom turns auto range back on.
          chart.getXYPlot().getDomainAxis().setRange(new DateRange(
              Time.convertLocalDateTimeToDate(fromDateTimePicker.datePicker.getDate(), fromDateTimePicker.timePicker.getTime()),
              Time.convertLocalDateTimeToDate(toDateTimePicker.datePicker.getDate(), toDateTimePicker.timePicker.getTime())));

          dateRangeSelectionDialog.dispose();
        }
      });
    }};

    JPanel applyPanel = new JPanel() {{
      add(applyButton);
    }};

    dateRangeSelectionDialog.add(new JPanel(new BorderLayout()) {{
      add(dateSelectionPanel, BorderLayout.NORTH);
      add(applyPanel, BorderLayout.SOUTH);
    }});

    dateRangeSelectionDialog.pack();
    // Because the dialog is modal, setVisible blocks, and changeRange returns only after the
    // dialog is disposed.
    dateRangeSelectionDialog.setModal(true);
    dateRangeSelectionDialog.setVisible(true);
  }


  /**
   * Changes range for a supplied chart
   *
   * @param chart {@link TimeSeriesChart} instance to change the range for
   */
  public static void changeRange(TimeSeriesChart chart) {
    // With a null position, Swing centres the dialog on the screen.
    changeRange(chart, null);
  }
}
