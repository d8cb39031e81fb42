package cz.pellero.charts;

import java.awt.Paint;
import java.awt.Shape;

import org.jfree.chart.LegendItem;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;

/**
 * Line renderer whose series keep one colour and shape in every dataset of a chart and whose legend shows visible
 * series in bold
 */
public class LineAndShapeRenderer extends XYLineAndShapeRenderer {
  /** Legend, paint and shape helper */
  private XYLineAndShapeRendererHelper helper = new XYLineAndShapeRendererHelper(this);

  /**
   * Creates a renderer drawing lines without shapes
   */
  public LineAndShapeRenderer() {
    super(true, false);
  }

  @Override
  public LegendItem getLegendItem(int datasetIndex, int series) {
    return helper.getLegendItem(datasetIndex, series);
  }

  @Override
  public Paint lookupSeriesPaint(int series) {
    return helper.getSeriesPaint(series);
  }

  @Override
  public Shape lookupSeriesShape(int series) {
    return helper.getSeriesShape(series);
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    LineAndShapeRenderer clone = (LineAndShapeRenderer) super.clone();
    clone.helper = new XYLineAndShapeRendererHelper(clone);
    return clone;
  }
}
