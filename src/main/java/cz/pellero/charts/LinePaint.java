package cz.pellero.charts;

import java.awt.Color;
import java.awt.Paint;

/**
 * Line colours of the charts
 */
public class LinePaint {
  /** Colours, one a series, repeated when there are more series */
  private static final Paint[] DEFAULTS = {
      new Color(0, 90, 180),
      new Color(220, 40, 40),
      new Color(30, 150, 50),
      new Color(240, 140, 0),
      new Color(130, 60, 170),
      new Color(0, 160, 170),
      new Color(140, 90, 40),
      new Color(230, 90, 170),
      new Color(90, 90, 90),
      new Color(170, 170, 0)
  };


  /**
   * Gets the line colours
   *
   * @return Colours of the series, by series index
   */
  public static Paint[] getDefaults() {
    return DEFAULTS.clone();
  }
}
