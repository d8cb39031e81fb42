package cz.pellero.userinterface.radon;

import cz.pellero.userinterface.RadonViewGraphicalUserInterface;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;

/**
 * Shows or hides one chart data series when its checkbox changes. Data with its own range axis is
 * switched by adding or removing that axis; radon data is switched through per-series renderer
 * visibility.
 */
public class ToggleCheckBoxActionListener implements ActionListener
{
    RadonViewGraphicalUserInterface source;
    RadonChartDataIndex dataIndex;
    NumberAxis numberAxis;

    /**
     * Event listener which is responsible for toggling the charts when corresponding checkbox state is changed by user.
     * @param source An instance of RadonViewGraphicalUserInterface.
     * @param index Index of chart data (radon A, radon A + C, temperature, humidity etc.).
     * @param numberAxis Axis of range values (for example, temperature range, humidity range etc.).
     */
    public ToggleCheckBoxActionListener(RadonViewGraphicalUserInterface source, RadonChartDataIndex index, NumberAxis numberAxis)
    {
        this.source = source;
        this.dataIndex = index;
        this.numberAxis = numberAxis;
    }

    /**
     * Event listener which is responsible for toggling the charts when corresponding checkbox state is changed by user.
     * @param source An instance of RadonViewGraphicalUserInterface.
     * @param index Index of chart data (radon A, radon A + C, temperature, humidity etc.).
     */
    public ToggleCheckBoxActionListener(RadonViewGraphicalUserInterface source, RadonChartDataIndex index)
    {
        this(source, index, null);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        JCheckBox checkBox = (JCheckBox) e.getSource();

        // If there's no data loaded, show error message.
        if (source.getDataset().isEmpty())
        {
            // The box is unchecked again so it does not claim a chart is shown while no data is
            // loaded.
            checkBox.setSelected(false);
            source.showNoDataLoadedErrorMessage();
            return;
        }

        XYPlot xyPlot = source.getRadonChart().getXYPlot();
        // The enum ordinal is used as both the renderer index and the range axis index, so the
        // order of RadonChartDataIndex must match the plot's slots.
        int index = dataIndex.ordinal();

        if (checkBox.isSelected())
        {
            // If it's not a radon, add a new Y axis with specific range.
            if (numberAxis != null)
                xyPlot.setRangeAxis(index, numberAxis);

            // Make selected data series visible and ensure that markers visibility is preserved.
            XYItemRenderer metadataRenderer = xyPlot.getRenderer(RadonChartDataIndex.METADATA.ordinal());
            // Visibility is copied per series from the metadata renderer, so series hidden there
            // stay hidden when this data is turned on.
            for (int i = 0; i < xyPlot.getSeriesCount(); i++)
                xyPlot.getRenderer(index).setSeriesVisible(i, metadataRenderer.isSeriesVisible(i));
        }
        else
        {
            // Make selected data series invisible.
            if (numberAxis == null)
                for (int i = 0; i < xyPlot.getSeriesCount(); i++)
                    xyPlot.getRenderer(index).setSeriesVisible(i, false);
            else
                xyPlot.setRangeAxis(index, null);
        }
    }
}
