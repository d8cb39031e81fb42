/*
 * Sums the counts of each charted spectrum over the channel window currently visible on the
 * chart's domain axis and lists the totals in a dialog table, one row per series. The visible
 * window is first checked against and clipped to the dataset's x extent, then turned into item
 * indices for each series. The dialog also offers a button that writes the same table to CSV,
 * reading and updating the configuration's last directory and using its number format.
 */
package cz.pellero.userinterface.spectrum;

import cz.pellero.userinterface.RadonViewGraphicalUserInterface;
import cz.pellero.utility.JTableConverter;
import cz.pellero.utility.logging.Level;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ListIterator;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

public class StatisticsButtonActionListener implements ActionListener {

    RadonViewGraphicalUserInterface source = null;

    public StatisticsButtonActionListener(RadonViewGraphicalUserInterface source) {

        this.source = source;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // The anonymous subclass's instance initializer sets both column headers before any row is
        // added.
        DefaultTableModel statisticsTableModel = new DefaultTableModel() {

            {
                setColumnIdentifiers(new Object[]{"Date", "Range Summation"});
            }

        };

        Range range = source.getSpectrumChart().getXYPlot().getDomainAxis().getRange();

        // A visible window lying wholly left or right of all data points has nothing to sum, so
        // the user is told and no dialog opens.
        if (range.getLowerBound() > source.getSpectrumDataset().getDomainUpperBound(false)
                || range.getUpperBound() < source.getSpectrumDataset().getDomainLowerBound(false)) {

            source.showErrorMessage("Wrong channels", "No channels selected.");
            return;
        }

        // Clamping the window to the data extent keeps the indices computed below inside each
        // series, e.g. a view of 0.5 to 120 over data spanning 1 to 96 becomes 1 to 96.
        if (range.getLowerBound() < source.getSpectrumDataset().getDomainLowerBound(false)) {

            range = new Range(source.getSpectrumDataset().getDomainLowerBound(false), range.getUpperBound());
        }

        if (range.getUpperBound() > source.getSpectrumDataset().getDomainUpperBound(false)) {

            range = new Range(range.getLowerBound(), source.getSpectrumDataset().getDomainUpperBound(false));
        }

        // Walks the series list from its end, so the table lists the last added series first.
        for (ListIterator it = source.getSpectrumDataset().getSeries().listIterator(source.getSpectrumDataset().getSeries().size());
                it.hasPrevious();) {

            XYSeries series = (XYSeries) it.previous();

            try {
                DescriptiveStatistics stats = new DescriptiveStatistics();

                // Bounds become zero-based item indices, inclusive at both ends: when items sit at
                // x = index + 1, as the single-spectrum listener adds them, a window of 10.7 to
                // 20.3 copies indices 9 to 19, which are channels 10 to 20.
                for (Object item : series.createCopy((int) Math.floor(range.getLowerBound()) - 1,
                        (int) Math.floor(range.getUpperBound()) - 1).getItems()) {

                    stats.addValue(((XYDataItem) item).getYValue());
                }

                statisticsTableModel.addRow(new Object[]{series.getKey(), stats.getSum()});

            } catch (CloneNotSupportedException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }
        }

        JTable statisticsTable = new JTable(statisticsTableModel);
        JScrollPane statisticsScrollPane = new JScrollPane(statisticsTable);

        JButton exportToCSVButton = new JButton("Export to CSV");
        exportToCSVButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                // The chooser opens in the remembered directory, shows only .csv files and
                // proposes statistics.csv.
                JFileChooser fileChooser = new JFileChooser(new File(source.getConfiguration().getLastDirectory())) {
                    {
                        setFileFilter(new FileNameExtensionFilter("CSV files", "csv"));
                        setSelectedFile(new File("statistics.csv"));
                    }
                };

                if (fileChooser.showSaveDialog(statisticsScrollPane) != JFileChooser.APPROVE_OPTION) {
                    return;
                }

                // The directory is stored before writing, so it is remembered even when the export
                // then fails.
                source.getConfiguration().setLastDirectory(fileChooser.getCurrentDirectory().getAbsolutePath());

                try {
                    JTableConverter.toCSV(statisticsTable, fileChooser.getSelectedFile(),
                            source.getConfiguration().getNumberFormat());
                    source.showMessage("Export to CSV", "Data successfully exported!");

                } catch (IOException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    source.showErrorMessage("Problem with file", "Data could not be exported.");
                }
            }
        });
        // Passing the button itself as an option places it beside OK, which is the initially
        // selected choice.
        Object[] options = {exportToCSVButton,
            "OK"};

        JOptionPane.showOptionDialog(source,
                statisticsScrollPane,
                "Spectrum Statistics",
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE,
                null,
                options,
                options[1]);
    }

}
