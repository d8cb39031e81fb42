/*
 * Handles the workplace report button by validating one report form per chart series and the
 * chosen date range, closing the report window, and then showing a dialog of mean radon values per
 * probe. The means come from two datasets (A and A+C) and cover both the whole chosen range and
 * only the weekday and hour windows that each probe's form selects. getSeriesStatistics reads the
 * form at the same index as the series, and the dialog offers CSV export of the table.
 */
package cz.pellero.userinterface.radon;

import cz.pellero.charts.TimeSeriesChart;
import cz.pellero.time.DatePicker;
import cz.pellero.time.Day;
import cz.pellero.userinterface.RadonViewGraphicalUserInterface;
import cz.pellero.userinterface.WorkplaceReportPanel;
import cz.pellero.utility.Configuration;
import cz.pellero.utility.JTableConverter;
import cz.pellero.utility.Pair;
import cz.pellero.utility.logging.Level;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math3.util.Precision;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;

/**
 * Generate workplace report button action listener.
 *
 */
public class GenerateWorkplaceReportButtonActionListener implements ActionListener {
    TimeSeriesChart radonChart;
    JFrame workplaceReportFrame;
    Color defaultTabForegroundColor;
    JTabbedPane workplaceReportTabbedPane;
    WorkplaceReportPanel[] workplaceReportPanels;
    DatePicker startDatePicker;
    DatePicker endDatePicker;
    Configuration configuration;
    
    public GenerateWorkplaceReportButtonActionListener(TimeSeriesChart radonChart, JFrame workplaceReportFrame, Color defaultTabForegroundColor, JTabbedPane workplaceReportTabbedPane, WorkplaceReportPanel[] workplaceReportPanels, DatePicker startDatePicker, DatePicker endDatePicker, Configuration configuration) {
        this.radonChart = radonChart;
        this.workplaceReportFrame = workplaceReportFrame;
        this.defaultTabForegroundColor = defaultTabForegroundColor;
        this.workplaceReportTabbedPane = workplaceReportTabbedPane;
        this.workplaceReportPanels = workplaceReportPanels;
        this.startDatePicker = startDatePicker;
        this.endDatePicker = endDatePicker;
        this.configuration = configuration;
    }

    /**
     * Every call sets year, month and day to the same values, so comparing two results compares
     * only the time of day, to the minute.
     */
    private Date getNormalizedDate(int hours, int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 0);
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 0);
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }
    
    @Override
    public void actionPerformed(ActionEvent evt) {
        boolean valid = true;

        // Every form is checked, so each tab is recoloured and the last invalid one ends up
        // selected. Forms, tabs and series share one index, so the panel array and tab count must
        // cover the series count.
        for (int i = 0; i < radonChart.getDataset().getSeriesCount(); i++) {
            boolean isFormValid = workplaceReportPanels[i].validateForm();

            if (!isFormValid) {
                valid = false;
                workplaceReportTabbedPane.setForegroundAt(i, Color.RED);
                workplaceReportTabbedPane.setSelectedIndex(i);
            } else {
                workplaceReportTabbedPane.setForegroundAt(i, defaultTabForegroundColor);
            }
        }
        
        // The date checks run even when a form is invalid; with an invalid form and good dates the
        // method ends after these checks without a report.
        Date start = startDatePicker.getDate();
        if(start == null) {
            RadonViewGraphicalUserInterface.showErrorMessage(workplaceReportFrame, "Wrong start date", "Start date can't be empty.");
            return;
        }
        
        Date end = endDatePicker.getDate();
        if(end == null) {
            RadonViewGraphicalUserInterface.showErrorMessage(workplaceReportFrame, "Wrong end date", "End date can't be empty.");
            return;
        }
        else {
            // Widening to whole days makes both ends inclusive: choosing the same day for both
            // gives 00:00:00.000 to 23:59:59.999 of that day, which passes the order check below.
            start = Day.getStart(start);
            end = Day.getEnd(end);
        }
        
        if(start.after(end)) {
            RadonViewGraphicalUserInterface.showErrorMessage(workplaceReportFrame, "Wrong date interval", "Start date should be before end date.");
            return;
        }
        
        // Only ranges lying wholly before or wholly after the chart's data are rejected; a partial
        // overlap is accepted.
        if(radonChart.getDomainMinimum().after(end) || start.after(radonChart.getDomainMaximum())) {
            RadonViewGraphicalUserInterface.showErrorMessage(workplaceReportFrame, "Wrong date interval", "Selected date interval does not intersect with dataset interval.");
            return;
        }

        if (valid) {
            // The report window is closed through a WINDOW_CLOSING event, so its close listeners
            // and default close operation run before the statistics dialog opens.
            workplaceReportFrame.dispatchEvent(new WindowEvent(workplaceReportFrame, WindowEvent.WINDOW_CLOSING));

            final DefaultTableModel statisticsTableModel = new DefaultTableModel() {{
                setColumnIdentifiers(new String[] {"Probe", "Total arithmetic mean", "Selection arithmetic mean"});
            }};
            
            for (int i = 0; i < radonChart.getDataset().getSeriesCount(); i++) {
                // Series index i is used in all three datasets, so they must list probes in the
                // same order; the row labels come from the default dataset's series keys.
                Pair<DescriptiveStatistics, DescriptiveStatistics> radonAStatistics = getSeriesStatistics(radonChart.getDataset(RadonChartDataIndex.RADON_A.ordinal()), i, start, end);
                Pair<DescriptiveStatistics, DescriptiveStatistics> radonACStatistics = getSeriesStatistics(radonChart.getDataset(RadonChartDataIndex.RADON_AC.ordinal()), i, start, end);
                
                // A row is added only when the whole range holds data; the selection can still be
                // empty, and its mean is then NaN.
                if (radonAStatistics.getFirst().getValues().length > 0){
                    NumberFormat numberFormat = configuration.getNumberFormat();
                    
                    // Means are rounded to one decimal before formatting, so 123.456 shows as
                    // 123.5 in the configured number format.
                    statisticsTableModel.addRow(new Object[] {radonChart.getDataset().getSeries(i).getKey() + " (A)",
                                                              numberFormat.format(Precision.round(radonAStatistics.getFirst().getMean(), 1)),
                                                              numberFormat.format(Precision.round(radonAStatistics.getSecond().getMean(), 1))});
                }
                
                if (radonACStatistics.getFirst().getValues().length > 0){
                    NumberFormat numberFormat = configuration.getNumberFormat();
                    
                    statisticsTableModel.addRow(new Object[] {radonChart.getDataset().getSeries(i).getKey() + " (A+C)",
                                                              numberFormat.format(Precision.round(radonACStatistics.getFirst().getMean(), 1)),
                                                              numberFormat.format(Precision.round(radonACStatistics.getSecond().getMean(), 1))});
                }
            }

            final JTable statisticsTable = new JTable(statisticsTableModel) {{
                getColumnModel().getColumn(0).setPreferredWidth(25);
            }};
                        
            final JScrollPane statisticsScrollPane = new JScrollPane(statisticsTable);
            
            JButton exportToCSVButton = new JButton("Export to CSV");
            exportToCSVButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    // The chooser opens in the last used directory and proposes report.csv as the
                    // file name.
                    final JFileChooser jFileChooser = new JFileChooser(new File(configuration.getLastDirectory())) {{
                        setFileFilter(new FileNameExtensionFilter("CSV files", "csv"));
                        setSelectedFile(new File("report.csv"));
                    }};

                    // show file chooser
                    if (jFileChooser.showSaveDialog(statisticsScrollPane) != JFileChooser.APPROVE_OPTION) {
                        return;
                    }

                    // actualize last directory
                    configuration.setLastDirectory(jFileChooser.getCurrentDirectory().getAbsolutePath());
                    
                    // The directory was stored as soon as the user confirmed, so it is kept even
                    // if the export below fails.
                    try {
                        JTableConverter.toCSV(statisticsTable, jFileChooser.getSelectedFile(), configuration.getNumberFormat());
                        RadonViewGraphicalUserInterface.showMessage(statisticsScrollPane, "Export to CSV", "Data successfully exported!");
                    } catch (IOException ex) {
                        Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
                        RadonViewGraphicalUserInterface.showErrorMessage(statisticsScrollPane, "Problem with file", "Data could not be exported.");
                    }
                }
            });

            // show statistics dialog
            Object[] options = {exportToCSVButton, "OK"};
            // The returned choice is not used; "OK" is the initial selection and closes the
            // dialog.
            JOptionPane.showOptionDialog(null, statisticsScrollPane, "Radon Statistics", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[1]);
        }
    }
    
    /**
     * Gets statistics of specified series in the specified dataset.
     * @param dataset dataset of series to calculate statistics from
     * @param seriesIndex index of series to calculate statistics from
     * @param start start of interval
     * @param end end of interval 
     * @return total and selection statistics
     */
    Pair<DescriptiveStatistics, DescriptiveStatistics> getSeriesStatistics(TimeSeriesCollection dataset, int seriesIndex, Date start, Date end) {
        DescriptiveStatistics totalDescriptiveStatistics = new DescriptiveStatistics();
        DescriptiveStatistics selectionDescriptiveStatistics = new DescriptiveStatistics();

        for (Object itemObject : dataset.getSeries(seriesIndex).getItems()) {
            TimeSeriesDataItem item = (TimeSeriesDataItem) itemObject;

            // date is out of the interval
            Date date = item.getPeriod().getStart();
            // Each item is judged by the start of its period, with both range ends inclusive;
            // items outside count toward neither statistic.
            if (date.before(start) || date.after(end)) {
                continue;
            }

            // convert date to day of the week
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // The weekday is taken in the default time zone, the same one used for the item's hour
            // and minute below.
            Day dayOfWeek = Day.convertFromCalendar(calendar.get(Calendar.DAY_OF_WEEK));
            
            // normalize report interval start and end time to the same reference day
            Date normalizedIntervalStart = getNormalizedDate(workplaceReportPanels[seriesIndex].getStart(dayOfWeek).getHours(),
                                                             workplaceReportPanels[seriesIndex].getStart(dayOfWeek).getMinutes());
            Date normalizedIntervalEnd = getNormalizedDate(workplaceReportPanels[seriesIndex].getEnd(dayOfWeek).getHours(),
                                                           workplaceReportPanels[seriesIndex].getEnd(dayOfWeek).getMinutes());

            // normalize item date time to the same day
            Date normalizedItemDate = getNormalizedDate(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

            // item date is inside the report interval
            if (workplaceReportPanels[seriesIndex].isIncluded(dayOfWeek)
                    && !normalizedItemDate.before(normalizedIntervalStart)
                    && !normalizedItemDate.after(normalizedIntervalEnd)) {
                // Selected items must fall on an included weekday and within that day's form
                // window, both ends inclusive, to the minute. With a Tuesday window of 08:00 to
                // 17:00, an item at Tuesday 17:00:40 counts as 17:00 and is selected, while one at
                // 17:01 is not. The window is compared within a single day, so a start later than
                // its end selects nothing.
                selectionDescriptiveStatistics.addValue(item.getValue().doubleValue());
            }

            // Every in-range item feeds the total whether selected or not, so the selection is a
            // subset of the total.
            totalDescriptiveStatistics.addValue(item.getValue().doubleValue());
        }
        
        // The first statistic holds the whole range and the second holds the selection.
        return new Pair<>(totalDescriptiveStatistics, selectionDescriptiveStatistics);
    }
}
