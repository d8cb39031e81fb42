package cz.pellero.charts;

import java.awt.Font;
import java.awt.Paint;
import java.awt.Shape;

import org.jfree.chart.LegendItem;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.xy.XYDataset;

/**
 * Used via composition, so that we can override its {@code getLegendItem} method and modify the way of obtaining the
 * symbol for the legend.
 */
public class XYLineAndShapeRendererHelper {
  /** Array of default shapes */
  private static final Shape[] SHAPES = DefaultDrawingSupplier.createStandardSeriesShapes();

  /** Base renderer (not to be affected by our alterations) */
  XYLineAndShapeRenderer baseRenderer;

  /**
   * Inits baseRenderer
   *
   * @param renderer Base renderer
   */
  public XYLineAndShapeRendererHelper(XYLineAndShapeRenderer renderer) {
    baseRenderer = renderer;
  }

  /**
   * Initially from XYLineAndShapeRenderer, altered to use the renderer of the given dataset and to show the label
   * bold for visible series
   *
   * @param datasetIndex Dataset index
   * @param series       Series index
   * @return Legend item, or <code>null</code> if there is no plot or dataset
   */
  public LegendItem getLegendItem(int datasetIndex, int series) {
    XYPlot plot = baseRenderer.getPlot();

    if (plot == null) {
      return null;
    }

    XYDataset dataset = plot.getDataset(datasetIndex);

    if (dataset == null) {
      return null;
    }

    // Uses the renderer assigned to the dataset, leaving baseRenderer untouched
    XYLineAndShapeRenderer currentRenderer = (XYLineAndShapeRenderer) plot.getRenderer(datasetIndex);

    LegendItem result;

    String toolTipText = null;

    if (currentRenderer.getLegendItemToolTipGenerator() != null) {
      toolTipText = currentRenderer.getLegendItemToolTipGenerator().generateLabel(
          dataset, series);
    }

    String urlText = null;

    if (currentRenderer.getLegendItemURLGenerator() != null) {
      urlText = currentRenderer.getLegendItemURLGenerator().generateLabel(
          dataset, series);
    }

    result = new LegendItem(
        currentRenderer.getLegendItemLabelGenerator().generateLabel(dataset, series),
        currentRenderer.getLegendItemLabelGenerator().generateLabel(dataset, series),
        toolTipText, urlText, currentRenderer.getItemShapeVisible(series, 0),
        currentRenderer.lookupLegendShape(series),
        currentRenderer.getItemShapeFilled(series, 0),
        currentRenderer.getUseFillPaint()
            ? currentRenderer.lookupSeriesFillPaint(series)
            : currentRenderer.lookupSeriesPaint(series),
        currentRenderer.getDrawOutlines(),
        currentRenderer.getUseOutlinePaint()
            ? currentRenderer.lookupSeriesOutlinePaint(series)
            : currentRenderer.lookupSeriesPaint(series),
        currentRenderer.lookupSeriesOutlineStroke(series),
        currentRenderer.getItemLineVisible(series, 0),
        currentRenderer.getLegendLine(),
        currentRenderer.lookupSeriesStroke(series),
        currentRenderer.lookupSeriesPaint(series));

    Font defaultFont = currentRenderer.lookupLegendTextFont(series);

    if (defaultFont == null) {
      defaultFont = LegendTitle.DEFAULT_ITEM_FONT;
    }
    // Making the legend item font bold if the line is on (series visible)
    result.setLabelFont(currentRenderer.isSeriesVisible(series) ? defaultFont.deriveFont(Font.BOLD)
        : defaultFont.deriveFont(Font.PLAIN));

    Paint labelPaint = currentRenderer.lookupLegendTextPaint(series);

    if (labelPaint != null) {
      result.setLabelPaint(labelPaint);
    }

    result.setSeriesKey(dataset.getSeriesKey(series));
    result.setSeriesIndex(series);
    result.setDataset(dataset);
    result.setDatasetIndex(datasetIndex);

    return result;
  }


  /**
   * Gets default series paint
   *
   * @param series Series to get paint for
   * @return Series default paint
   */
  public Paint getSeriesPaint(int series) {
    return LinePaint.getDefaults()[series % LinePaint.getDefaults().length];
  }


  /**
   * Gets default series shape
   *
   * @param series Series to get shape for
   * @return Series default shape
   */
  public Shape getSeriesShape(int series) {
    return SHAPES[series % SHAPES.length];
  }
}
