/*
 * Flips the visibility of every spectrum series in the primary renderer of the spectrum chart. It
 * keeps the legend style in step: a series that becomes hidden gets a plain label, and a series
 * that becomes visible gets a bold label derived from the legend's item font.
 */
package cz.pellero.userinterface.spectrum;

import cz.pellero.userinterface.RadonViewGraphicalUserInterface;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.jfree.chart.plot.XYPlot;

public class InvertSelectionButtonActionListener implements ActionListener
{
    RadonViewGraphicalUserInterface source;

    public InvertSelectionButtonActionListener(RadonViewGraphicalUserInterface source)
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
            // The state before the flip decides the font. A series that was visible is now hidden,
            // so its label turns plain.
            boolean isSeriesVisible = xyPlot.getRenderer().isSeriesVisible(i);
            xyPlot.getRenderer().setSeriesVisible(i, !isSeriesVisible);
            Font newFont = defaultFont.deriveFont(isSeriesVisible ? Font.PLAIN : Font.BOLD);
            xyPlot.getLegendItems().get(i).setLabelFont(newFont);
        }
    }
}
