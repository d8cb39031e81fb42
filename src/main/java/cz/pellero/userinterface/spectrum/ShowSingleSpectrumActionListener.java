/*
 * Turns every stored spectrum record of the probe chosen in the combo box into its own chart
 * series and passes the resulting dataset to the main window's spectrum chart. Each record
 * contributes 96 points, channel numbers 1 to 96 plotted against the counts at array indices 0 to
 * 95.
 */
package cz.pellero.userinterface.spectrum;

import cz.pellero.communication.eeprom.SpectrumRecord;
import cz.pellero.userinterface.RadonViewGraphicalUserInterface;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.JComboBox;

import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class ShowSingleSpectrumActionListener implements ActionListener {

    RadonViewGraphicalUserInterface source = null;
    JComboBox selectedProbeComboBox = null;
    Map<Integer, ArrayList<SpectrumRecord>> records = null;

    public ShowSingleSpectrumActionListener(RadonViewGraphicalUserInterface source, JComboBox selectedProbeComboBox,
            Map<Integer, ArrayList<SpectrumRecord>> records) {

        this.source = source;
        this.selectedProbeComboBox = selectedProbeComboBox;
        this.records = records;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        int n = 0;
        XYSeriesCollection spectrumDataset = new XYSeriesCollection();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyy HH:mm");

        // The selected combo item is used directly as the map key, so a lookup only matches when
        // that item is an Integer equal to one of the keys.
        for (SpectrumRecord record : records.get(selectedProbeComboBox.getSelectedItem())) {

            // The counter rises for every record, dated or not, so an undated third record is
            // labelled "b 3"; a dated record replaces this label with its formatted date.
            XYSeries series = new XYSeries("b " + ++n);

            if (record.getDate() != null) {
                series = new XYSeries(dateFormat.format(record.getDate()));
            }

            for (int i = 0; i < 96; i++) {

                series.add(i + 1, record.getSpectrum()[i]);
            }

            spectrumDataset.addSeries(series);
        }

        source.fillSpectrumChart(spectrumDataset, true);
    }
}
