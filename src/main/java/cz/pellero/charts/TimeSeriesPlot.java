package cz.pellero.charts;

import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * Class meant to encapsulate appearance for a time series plot
 */
public class TimeSeriesPlot extends LinePlot {
  /**
   * Default constructor that sets domain and range axes, as well as a line and shape renderer with tooltips set.
   *
   * @param valueAxisLabel Label for the Y axis
   */
  public TimeSeriesPlot(String valueAxisLabel) {
    super(
        new DateAxis("Time") {{
          setLowerMargin(0.02);
          setUpperMargin(0.02);
        }},
        new NumberAxis(valueAxisLabel) {{
          setAutoRangeIncludesZero(false);
        }},
        new TimeSeriesCollection(),
        new LineAndShapeRenderer() {{
          setBaseToolTipGenerator(StandardXYToolTipGenerator.getTimeSeriesInstance());
        }});
  }
}
