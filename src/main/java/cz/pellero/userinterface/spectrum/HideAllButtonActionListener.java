/*
 * Hides every series of the spectrum chart and sets each legend label to the plain variant of the
 * legend's item font. Together with the invert-selection listener, plain labels mark hidden series
 * and bold labels mark visible ones.
 */
package cz.pellero.userinterface.spectrum;

import cz.pellero.userinterface.RadonViewGraphicalUserInterface;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.jfree.chart.plot.XYPlot;

public class HideAllButtonActionListener implements ActionListener
{
    RadonViewGraphicalUserInterface source;

    public HideAllButtonActionListener(RadonViewGraphicalUserInterface source)
    {
        this.source = source;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        Font defaultFont = source.getSpectrumChart().getLegend().getItemFont();
        for (int i = 0; i < source.getSpectrumDataset().getSeriesCount(); i++)
        {
            XYPlot xyPlot = source.getSpectrumChart().getXYPlot();
            // This uses the plot's primary renderer. Legend item i is taken to belong to series i.
            xyPlot.getRenderer().setSeriesVisible(i, false);
            xyPlot.getLegendItems().get(i).setLabelFont(defaultFont.deriveFont(Font.PLAIN));
        }
    }
}
