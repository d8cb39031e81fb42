/*
 * Keeps a label in step with the visible part of a spectrum chart. On each plot change it reads
 * the domain axis range and clips it to the dataset's x extent. It then shows the result as whole
 * channel numbers, or "Channels: none" when the two do not overlap.
 */
package cz.pellero.userinterface.spectrum;

import javax.swing.JLabel;

import org.jfree.chart.event.PlotChangeEvent;
import org.jfree.chart.event.PlotChangeListener;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.jfree.data.xy.XYSeriesCollection;

public class ChartPlotChangeListener implements PlotChangeListener
{
    final JLabel channelRangeLabel;

    public ChartPlotChangeListener(JLabel channelRangeLabel)
    {
        this.channelRangeLabel = channelRangeLabel;
    }

    @Override
    public void plotChanged(PlotChangeEvent event)
    {
        // These casts expect an XYPlot holding an XYSeriesCollection; any other plot or dataset
        // type throws ClassCastException.
        XYPlot plot = (XYPlot)event.getPlot();
        Range plotDomainRange = plot.getDomainAxis().getRange();
        XYSeriesCollection spectrumDataSet = (XYSeriesCollection)plot.getDataset();

        if (plotDomainRange.getLowerBound() > spectrumDataSet.getDomainUpperBound(false)
                || plotDomainRange.getUpperBound() < spectrumDataSet.getDomainLowerBound(false))
        {
            channelRangeLabel.setText("Channels: none");
            return;
        }

        // Example of the clamping: an axis range of 10.7 to 2000 over data from 0 to 1023 becomes
        // 10.7 to 1023 and shows "Channels: 10 - 1023". Floor rounds down, so a bound of -0.5
        // shows -1 rather than the 0 a plain int cast would give.
        if (plotDomainRange.getLowerBound() < spectrumDataSet.getDomainLowerBound(false))
            plotDomainRange = new Range(spectrumDataSet.getDomainLowerBound(false), plotDomainRange.getUpperBound());
        if (plotDomainRange.getUpperBound() > spectrumDataSet.getDomainUpperBound(false))
            plotDomainRange = new Range(plotDomainRange.getLowerBound(), spectrumDataSet.getDomainUpperBound(false));
        channelRangeLabel.setText("Channels: " + (int)Math.floor(plotDomainRange.getLowerBound()) + " - " + (int)Math.floor(plotDomainRange.getUpperBound()));
    }
}
