/*
 * Checks that the range minimum and maximum of TimeSeriesChart leave out a series with no items
 * and follow every dataset set on the chart, including items added to a series after its dataset
 * was set.
 */
package cz.pellero.charts;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import javax.swing.JPanel;

import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.junit.Test;

public class TimeSeriesChartTest {

    /**
     * Puts the values one hour (3600000 ms) apart from a fixed instant, so values 100 and 200 land
     * on the instant and one hour later.
     */
    static TimeSeries series(String name, double... values) {
        TimeSeries series = new TimeSeries(name);
        for (int i = 0; i < values.length; i++) {
            series.add(new Second(new Date(1793606400000L + i * 3600000L)), values[i]);
        }
        return series;
    }

    @Test
    public void rangeExtremaLeaveOutEmptySeriesAndFollowEveryDataset() {
        TimeSeriesChart chart = new TimeSeriesChart(new JPanel());
        // Attic has no items, so the expected minimum of 100 can come only from Cellar.
        chart.getDataset().addSeries(new TimeSeries("Attic"));
        chart.getDataset().addSeries(series("Cellar", 100, 200));

        assertEquals(100, chart.getRangeMinimum(), 0);
        assertEquals(200, chart.getRangeMaximum(), 0);

        TimeSeriesCollection temperature = new TimeSeriesCollection(series("Cellar", 20, 300));
        chart.setDataset(1, temperature);
        // 300 exists only in the dataset at index 1, so this maximum shows that datasets beyond
        // the first are counted.
        assertEquals(300, chart.getRangeMaximum(), 0);

        // The item at epoch time 0 is added to a series already in the chart, and the chart is
        // expected to see the new minimum of 5 without the dataset being set again.
        temperature.getSeries(0).add(new Second(new Date(0)), 5);
        assertEquals(5, chart.getRangeMinimum(), 0);
    }
}
