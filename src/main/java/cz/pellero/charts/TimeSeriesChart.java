package cz.pellero.charts;

import cz.pellero.utility.Time;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.event.ChartChangeEventType;
import org.jfree.chart.event.PlotChangeEvent;
import org.jfree.chart.event.PlotChangeListener;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.SeriesRenderingOrder;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.Range;
import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.time.DateRange;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;

/**
 * A class for drawing an time series chart with one or more datasets
 */
public class TimeSeriesChart {
  /** Actual chart */
  private final JFreeChart chart;

  /** Interface panel for the resulting chart */
  private final Panel panel = new Panel();

  /** Indicates whether the buffered minimums/maximums are valid */
  private boolean extremaValid = false;

  /** Range minimum across all the datasets */
  private Double rangeMinimum;

  /** Range maximum across all the datasets */
  private Double rangeMaximum;

  /** Domain minimum across all the datasets */
  private Date domainMinimum;

  /** Domain maximum across all the datasets */
  private Date domainMaximum;

  /**
   * Creates the chart with two labels - plot title, and Y (range?) axis label; You can make the labels <code>null</code>
   * if you don't want them.
   *
   * @param name               Plot title
   * @param valueAxisLabel     Y label
   * @param interfacePanel     {@link JPanel} where the chart panel will be created
   */
  public TimeSeriesChart(String name, String valueAxisLabel, JPanel interfacePanel) {
    // The chart must be assigned before clearDataset, because clearDataset reaches the plot
    // through chart.
    chart = new JFreeChart(name, new TimeSeriesPlot(valueAxisLabel));
    clearDataset();

    // The theme is applied before setVisualStyle so that the style's paints and drawing supplier
    // replace the theme's, not the other way round.
    ChartFactory.getChartTheme().apply(chart);

    setVisualStyle(getPlot());

    interfacePanel.add(panel);

    interfacePanel.validate();

    panel.setChart(chart);

    // Mouse panning in the chart panel works only on axes that the plot marks as pannable.
    getXYPlot().setDomainPannable(true);
    getXYPlot().setRangePannable(true);

    // Datasets assigned through setDataset get no dataset listener of their own. This plot
    // listener still invalidates the extrema cache when any dataset is replaced or its data
    // changes. Zoom or style changes keep the cache, since the extrema depend only on data.
    getXYPlot().addChangeListener(new PlotChangeListener() {
      @Override
      public void plotChanged(PlotChangeEvent event) {
        if (event.getType() == ChartChangeEventType.NEW_DATASET || event.getType() == ChartChangeEventType.DATASET_UPDATED) {
          extremaValid = false;
        }
      }
    });
  }


  /**
   * Creates the chart with no title and no axis y label (for minimal look)
   *
   * @param interfacePanel {@link JPanel} where the chart panel will be created
   */
  public TimeSeriesChart(JPanel interfacePanel) {
    this(null, null, interfacePanel);
  }


  /**
   * Clears all the previous data and creates a new empty dataset
   */
  public void clearDataset() {
    setDataset(new TimeSeriesCollection());

    // Attached only to this new primary collection. Once a later setDataset replaces it, only the
    // plot listener keeps the cache in step.
    getDataset().addChangeListener(new DatasetChangeListener() {
      @Override
      public void datasetChanged(DatasetChangeEvent event) {
        extremaValid = false;
      }
    });
  }


  /**
   * Sets chart title
   *
   * @param title plot title
   */
  public void setTitle(String title) {
    chart.setTitle(title);
  }


  /**
   * Sets visual style for a supplied plot
   *
   * @param plot {@link Plot} to format
   */
  public static void setVisualStyle(Plot plot) {
    // Throws ClassCastException if the plot is not an XYPlot.
    XYPlot xyPlot = ((XYPlot) plot);

    xyPlot.setDomainGridlinePaint(Color.GRAY);
    xyPlot.setRangeGridlinePaint(Color.GRAY);
    // Series are drawn in index order, so higher-index series paint over lower ones.
    xyPlot.setSeriesRenderingOrder(SeriesRenderingOrder.FORWARD);
    plot.setBackgroundPaint(new Color(250, 249, 242));
    plot.setDrawingSupplier(new DefaultDrawingSupplier(
        LinePaint.getDefaults(),
        DefaultDrawingSupplier.DEFAULT_FILL_PAINT_SEQUENCE,
        DefaultDrawingSupplier.DEFAULT_OUTLINE_PAINT_SEQUENCE,
        DefaultDrawingSupplier.DEFAULT_STROKE_SEQUENCE,
        DefaultDrawingSupplier.DEFAULT_OUTLINE_STROKE_SEQUENCE,
        DefaultDrawingSupplier.DEFAULT_SHAPE_SEQUENCE));
  }


  /**
   * Sets filled / outlined shapes as per flag
   *
   * @param renderer {@link XYItemRenderer} to apply flag to
   * @param value    flag
   */
  public static void setRendererShapes(XYItemRenderer renderer, Boolean value) {
    // Throws ClassCastException for any renderer that is not an XYLineAndShapeRenderer.
    XYLineAndShapeRenderer xyLineAndShapeRenderer = ((XYLineAndShapeRenderer) renderer);
    xyLineAndShapeRenderer.setBaseShapesFilled(value);
    xyLineAndShapeRenderer.setBaseShapesVisible(value);
  }


  /**
   * Gets chart
   *
   * @return Chart
   */
  public JFreeChart getChart() {
    return chart;
  }


  /**
   * Gets plot
   *
   * @return XYPlot
   */
  public TimeSeriesPlot getXYPlot() {
    return (TimeSeriesPlot) chart.getXYPlot();
  }


  /**
   * Gets plot
   *
   * @return Plot
   */
  public Plot getPlot() {
    return chart.getPlot();
  }


  /**
   * Gets chart panel
   *
   * @return ChartPanel
   */
  public ChartPanel getPanel() {
    return panel;
  }


  /**
   * Gets primary dataset; use might be pretty sketchy, since primary means it has index 0 <b>and</b> is rendered at last
   *
   * @return Primary dataset
   */
  public TimeSeriesCollection getDataset() {
    return (TimeSeriesCollection) getXYPlot().getDataset();
  }


  /**
   * Gets all datasets.
   *
   * @return Dataset list
   */
  public List<TimeSeriesCollection> getDatasets() {
    List<TimeSeriesCollection> datasets = new ArrayList<>();

    for (XYDataset dataset : getXYPlot().getDatasets()) {
      datasets.add((TimeSeriesCollection) dataset);
    }

    return datasets;
  }


  /**
   * Gets dataset by specified index
   *
   * @param index dataset index
   * @return Dataset
   */
  public TimeSeriesCollection getDataset(int index) {
    return (TimeSeriesCollection) getXYPlot().getDataset(index);
  }


  /**
   * Sets primary dataset; use might be pretty sketchy, since primary means it has index 0 <b>and</b> is rendered at last
   *
   * @param dataset Dataset to assign to the primary index
   */
  public void setDataset(TimeSeriesCollection dataset) {
    getXYPlot().setDataset(dataset);
  }


  /**
   * Sets dataset on a specified index
   *
   * @param index   Dataset index
   * @param dataset Dataset
   */
  public void setDataset(int index, TimeSeriesCollection dataset) {
    getXYPlot().setDataset(index, dataset);
  }


  /**
   * Sets shape appearance
   *
   * @param show flag for setting appearance style
   */
  public void showShapes(Boolean show) {
    for (XYItemRenderer renderer : getXYPlot().getRenderers()) {
      XYLineAndShapeRenderer lineAndShapeRenderer = (XYLineAndShapeRenderer) renderer;
      TimeSeriesChart.setRendererShapes(lineAndShapeRenderer, show);

      // In JFreeChart, per-series flags take precedence over the base flags, so they are
      // overwritten too. The series count comes from the primary dataset for every renderer.
      for (int i = 0; i < getDataset().getSeriesCount(); i++) {
        lineAndShapeRenderer.setSeriesShapesVisible(i, show);
      }
    }
  }


  /**
   * Updates the extrema (minimums and maximums) caches for range/domain. If already valid, does nothing.
   */
  private void updateExtremaCache() {
    if (!extremaValid) {
      // Sentinels that any real value replaces. If no series holds data, the range stays at
      // positive and negative infinity and is returned as such.
      rangeMinimum = Double.POSITIVE_INFINITY;
      rangeMaximum = Double.NEGATIVE_INFINITY;
      domainMinimum = new Date(Long.MAX_VALUE);
      domainMaximum = new Date(Long.MIN_VALUE);

      for (TimeSeriesCollection dataset : getDatasets()) {
        for (Object seriesObject : dataset.getSeries()) {
          TimeSeries timeSeries = (TimeSeries) seriesObject;
          // An empty series reports NaN extrema, and a single NaN passed to Math.min or Math.max
          // would spread to the whole result.
          if (timeSeries.isEmpty()) {
            continue;
          }

          rangeMinimum = Math.min(rangeMinimum, timeSeries.getMinY());
          rangeMaximum = Math.max(rangeMaximum, timeSeries.getMaxY());
        }

        // Null when the collection has no items. Passing false uses item x positions rather than
        // whole period intervals.
        Range datasetDomainRange = dataset.getDomainBounds(false);

        if (datasetDomainRange == null) {
          continue;
        }

        DateRange domainRange = new DateRange(dataset.getDomainBounds(false));
        domainMinimum = Time.getMinimum(domainMinimum, domainRange.getLowerDate());
        domainMaximum = Time.getMaximum(domainMaximum, domainRange.getUpperDate());
      }

      // Still inverted only when no dataset had data. A 1 ms span starting now gives callers an
      // ordered, non-empty range; for example, now = 1000 ms gives [1000, 1001].
      if (domainMinimum.after(domainMaximum)) {
        domainMinimum = new Date();
        domainMaximum = new Date(domainMinimum.getTime() + 1);
      }

      extremaValid = true;
    }
  }


  /**
   * Gets the minimum of the plot value (from values in all datasets)
   *
   * @return Minimum of the plot value
   */
  public Double getRangeMinimum() {
    updateExtremaCache();

    return rangeMinimum;
  }


  /**
   * Gets the maximum of the plot value (from values in all datasets)
   *
   * @return Maximum of the plot value
   */
  public Double getRangeMaximum() {
    updateExtremaCache();

    return rangeMaximum;
  }


  /**
   * Gets the minimum datetime for which there is data
   *
   * @return Datetime minimum
   */
  public Date getDomainMinimum() {
    updateExtremaCache();

    return domainMinimum;
  }


  /**
   * Gets the maximum datetime for which there is data
   *
   * @return Datetime maximum
   */
  public Date getDomainMaximum() {
    updateExtremaCache();

    return domainMaximum;
  }


  /**
   * Gets the currently selected {@link DateRange} by filtering all of the datasets through the
   * current domain axis range
   *
   * @return {@link DateRange} of the selection, or <code>null</code> if no dataset falls into it
   */
  public DateRange getSelectedDateRange() {
    Date selectedLowerDate = new Date(Long.MAX_VALUE);
    Date selectedUpperDate = new Date(Long.MIN_VALUE);

    for (TimeSeriesCollection dataset : getDatasets()) {
      if (dataset.getDomainBounds(false) == null) {
        continue;
      }

      // Rebuilt for each dataset, because it is narrowed below to that dataset's bounds.
      DateRange chartRange = new DateRange(getXYPlot().getDomainAxis().getRange());
      DateRange datasetRange = new DateRange(dataset.getDomainBounds(false));

      // Datasets disjoint from the visible range are skipped. Bounds that only touch still count
      // as overlapping.
      if (chartRange.getLowerDate().after(datasetRange.getUpperDate())
          || chartRange.getUpperDate().before(datasetRange.getLowerDate())) {
        continue;
      }

      // Clips the visible range to the dataset's bounds, giving their intersection.
      if (chartRange.getLowerDate().before(datasetRange.getLowerDate())) {
        chartRange = new DateRange(datasetRange.getLowerDate(), chartRange.getUpperDate());
      }

      if (chartRange.getUpperDate().after(datasetRange.getUpperDate())) {
        chartRange = new DateRange(chartRange.getLowerDate(), datasetRange.getUpperDate());
      }

      // The result spans all intersections, including gaps between them. For example, axis
      // 10:00–12:00, dataset A 09:00–11:00 and dataset B 11:30–13:00 yield 10:00–12:00.
      selectedLowerDate = Time.getMinimum(selectedLowerDate, chartRange.getLowerDate());
      selectedUpperDate = Time.getMaximum(selectedUpperDate, chartRange.getUpperDate());
    }

    // Still inverted only when no dataset overlapped the visible axis range.
    if (selectedLowerDate.after(selectedUpperDate)) {
      return null;
    }

    return new DateRange(selectedLowerDate, selectedUpperDate);
  }


  /**
   * Sets an auto range to the domain axis
   */
  public void resetDomainZoom() {
    getXYPlot().getDomainAxis().setAutoRange(true);
  }


  /**
   * Sets an auto range to the range axis
   */
  public void resetRangeZoom() {
    getXYPlot().getRangeAxis().setAutoRange(true);
  }


  /**
   * Sets an auto range to both domain and range axis
   */
  public void resetZoom() {
    resetDomainZoom();
    resetRangeZoom();
  }
}
