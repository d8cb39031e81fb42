package cz.pellero.charts;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.entity.LegendItemEntity;
import org.jfree.chart.renderer.xy.XYItemRenderer;

/**
 * Chart panel of the line plots; a click on a legend item shows or hides that series in every renderer of the plot
 */
public class Panel extends ChartPanel {
  /**
   * Creates the panel with no chart and the default legend click listener
   */
  public Panel() {
    super(null);

    addChartMouseListener(new ChartMouseListener() {
      @Override
      public void chartMouseClicked(ChartMouseEvent event) {
        int series = getLegendSeriesIndex(event);

        if (series < 0) {
          return;
        }

        LinePlot plot = (LinePlot) event.getChart().getXYPlot();
        boolean visible = plot.getRenderer().isSeriesVisible(series);

        for (XYItemRenderer renderer : plot.getRenderers()) {
          renderer.setSeriesVisible(series, !visible);
        }
      }

      @Override
      public void chartMouseMoved(ChartMouseEvent event) {
      }
    });
  }


  /**
   * Gets the series of the primary dataset whose legend item was clicked
   *
   * @param event Chart mouse event
   * @return Series index, or -1 if the click was not on a legend item
   */
  public static int getLegendSeriesIndex(ChartMouseEvent event) {
    if (!(event.getEntity() instanceof LegendItemEntity)) {
      return -1;
    }

    return event.getChart().getXYPlot().getDataset().indexOf(((LegendItemEntity) event.getEntity()).getSeriesKey());
  }
}
