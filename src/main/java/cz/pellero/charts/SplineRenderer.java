package cz.pellero.charts;

import java.awt.Paint;
import java.awt.Shape;

import org.jfree.chart.LegendItem;
import org.jfree.chart.renderer.xy.XYSplineRenderer;

/**
 * Spline renderer whose series keep one colour and shape in every dataset of a chart and whose legend shows visible
 * series in bold
 */
public class SplineRenderer extends XYSplineRenderer {
  /** Legend, paint and shape helper */
  private XYLineAndShapeRendererHelper helper = new XYLineAndShapeRendererHelper(this);

  /**
   * Creates a renderer drawing splines without shapes
   */
  public SplineRenderer() {
    setBaseShapesVisible(false);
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
    SplineRenderer clone = (SplineRenderer) super.clone();
    clone.helper = new XYLineAndShapeRendererHelper(clone);
    return clone;
  }
}
