package cz.pellero.charts;

import java.text.SimpleDateFormat;

import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;

/**
 * Tooltip of the radon chart: probe, time and radon value, with the temperature and humidity of that probe at the
 * same time
 */
public class RadonToolTipGenerator implements XYToolTipGenerator {
  /** Temperatures of the probes */
  private final TimeSeriesCollection temperature;

  /** Relative humidities of the probes */
  private final TimeSeriesCollection humidity;

  /**
   * Creates the generator
   *
   * @param temperature Temperatures of the probes, one series a probe
   * @param humidity    Relative humidities of the probes, one series a probe
   */
  public RadonToolTipGenerator(TimeSeriesCollection temperature, TimeSeriesCollection humidity) {
    this.temperature = temperature;
    this.humidity = humidity;
  }


  @Override
  public String generateToolTip(XYDataset dataset, int series, int item) {
    TimeSeries radonSeries = ((TimeSeriesCollection) dataset).getSeries(series);
    RegularTimePeriod period = radonSeries.getTimePeriod(item);

    String toolTip = radonSeries.getKey() + ": " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(period.getStart())
        + ", " + radonSeries.getValue(item) + " Bq / m³";
    toolTip += getValueText(temperature, radonSeries.getKey(), period, " °C");
    toolTip += getValueText(humidity, radonSeries.getKey(), period, " %");

    return toolTip;
  }


  /**
   * Gets the value of the probe at the time as a tooltip part
   *
   * @param dataset Dataset with a series for each probe
   * @param probe   Probe name (series key)
   * @param period  Time
   * @param unit    Unit of the value
   * @return Tooltip part, empty if there is no such value
   */
  private static String getValueText(TimeSeriesCollection dataset, Comparable probe, RegularTimePeriod period,
                                     String unit) {
    TimeSeries series = dataset.getSeries(probe);

    if (series == null || series.getValue(period) == null) {
      return "";
    }

    return ", " + series.getValue(period) + unit;
  }
}
