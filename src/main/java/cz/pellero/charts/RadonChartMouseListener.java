package cz.pellero.charts;

import cz.pellero.userinterface.radon.RadonChartDataIndex;
import cz.pellero.userinterface.radon.RadonStatusBar;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.renderer.xy.XYItemRenderer;

/**
 * Legend click listener of the radon chart: shows or hides the clicked probe in all the radon chart datasets
 */
public class RadonChartMouseListener implements ChartMouseListener {
  /** Status bar whose check boxes decide which datasets are drawn */
  private final RadonStatusBar radonStatusBar;

  /**
   * Creates the listener
   *
   * @param radonStatusBar Status bar of the radon chart
   */
  public RadonChartMouseListener(RadonStatusBar radonStatusBar) {
    this.radonStatusBar = radonStatusBar;
  }


  @Override
  public void chartMouseClicked(ChartMouseEvent event) {
    int series = Panel.getLegendSeriesIndex(event);

    if (series < 0) {
      return;
    }

    // the metadata renderer holds the visibility of each probe
    XYItemRenderer metadataRenderer = event.getChart().getXYPlot().getRenderer(RadonChartDataIndex.METADATA.ordinal());
    metadataRenderer.setSeriesVisible(series, !metadataRenderer.isSeriesVisible(series));

    radonStatusBar.redrawCharts();
  }


  @Override
  public void chartMouseMoved(ChartMouseEvent event) {
  }
}
