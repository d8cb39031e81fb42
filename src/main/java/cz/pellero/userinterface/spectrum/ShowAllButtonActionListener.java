/*
 * Button handler that makes every series of the spectrum chart visible again and shows each legend
 * entry in bold, deriving the bold font from the legend's current item font.
 */
package cz.pellero.userinterface.spectrum;

import cz.pellero.userinterface.RadonViewGraphicalUserInterface;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.jfree.chart.plot.XYPlot;

public class ShowAllButtonActionListener implements ActionListener {

    RadonViewGraphicalUserInterface source = null;

    public ShowAllButtonActionListener(RadonViewGraphicalUserInterface source) {

        this.source = source;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        Font f = source.getSpectrumChart().getLegend().getItemFont();

        for (int j = 0; j < source.getSpectrumDataset().getSeriesCount(); j++) {

            XYPlot plot = source.getSpectrumChart().getXYPlot();

            plot.getRenderer().setSeriesVisible(j, true);
            // Legend items are fetched by the same index j as the renderer series, so legend order
            // must match the dataset's series order.
            plot.getLegendItems().get(j).setLabelFont(
                    f.deriveFont(Font.BOLD));
        }
    }
}
