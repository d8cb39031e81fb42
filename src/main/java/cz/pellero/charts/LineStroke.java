/*
 * Shared strokes: solid lines of two widths and 1.2-wide patterned lines whose dash arrays
 * alternate drawn and blank lengths, starting with a drawn one at phase 0.
 */
package cz.pellero.charts;

import java.awt.BasicStroke;

/**
 * Line strokes that tell the datasets of a chart apart
 */
public class LineStroke {
  public static final BasicStroke REGULAR = new BasicStroke(1.6f);

  public static final BasicStroke REGULAR_THIN = new BasicStroke(0.8f);

  public static final BasicStroke DASHED = new BasicStroke(
      1.2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] {8.0f, 5.0f}, 0.0f);

  /**
   * Round caps turn each 1-long dash into a dot, with 4-long gaps.
   */
  public static final BasicStroke DOTTED = new BasicStroke(
      1.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10.0f, new float[] {1.0f, 4.0f}, 0.0f);

  public static final BasicStroke DASHED_DOTTED = new BasicStroke(
      1.2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] {8.0f, 4.0f, 1.0f, 4.0f}, 0.0f);

  /**
   * One 8-long dash followed by three dots, each gap 4.
   */
  public static final BasicStroke DASHED_TRIPLE_DOTTED = new BasicStroke(
      1.2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f,
      new float[] {8.0f, 4.0f, 1.0f, 4.0f, 1.0f, 4.0f, 1.0f, 4.0f}, 0.0f);
}
