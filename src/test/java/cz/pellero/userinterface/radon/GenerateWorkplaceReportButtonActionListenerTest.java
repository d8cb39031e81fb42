/*
 * Checks getSeriesStatistics of the workplace report listener on a synthetic week of hourly
 * values. The first statistics must cover every value in the date range, and the second only the
 * working hours on the days the default panel for the probe includes. The listener needs nothing
 * but that panel for this call, so every other argument is null.
 */
package cz.pellero.userinterface.radon;

import static org.junit.Assert.assertEquals;

import cz.pellero.userinterface.WorkplaceReportPanel;
import cz.pellero.utility.Pair;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.jfree.data.time.Hour;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.junit.Test;

public class GenerateWorkplaceReportButtonActionListenerTest {

    @Test
    public void selectionMeanTakesOnlyTheWorkingHoursOfTheIncludedDays() {
        // a week from Monday: 100 inside the working hours (08:00 to 16:00, both included, on weekdays), 10 outside
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.NOVEMBER, 2, 0, 0, 0);
        TimeSeries series = new TimeSeries("Cellar");
        for (int hour = 0; hour < 7 * 24; hour++) {
            // Days 0 to 4 are Monday to Friday, and hours 8 to 16 inclusive give 9 per day: 45
            // working hours and 123 other hours.
            boolean working = hour / 24 < 5 && hour % 24 >= 8 && hour % 24 <= 16;
            series.add(new Hour(calendar.getTime()), working ? 100 : 10);
            calendar.add(Calendar.HOUR_OF_DAY, 1);
        }
        GenerateWorkplaceReportButtonActionListener listener = new GenerateWorkplaceReportButtonActionListener(
                null, null, null, null, new WorkplaceReportPanel[] {new WorkplaceReportPanel("Cellar")}, null, null, null);

        // The range runs from the epoch to the next Monday at 00:00, where the calendar now
        // stands, so all 168 hours fall inside.
        Pair<DescriptiveStatistics, DescriptiveStatistics> statistics = listener.getSeriesStatistics(
                new TimeSeriesCollection(series), 0, new Date(0), calendar.getTime());

        assertEquals(168, statistics.getFirst().getN());
        // (4500 + 1230) / 168 is about 34.1.
        assertEquals((45 * 100 + 123 * 10) / 168.0, statistics.getFirst().getMean(), 1e-9);
        assertEquals(45, statistics.getSecond().getN());
        assertEquals(100, statistics.getSecond().getMean(), 1e-9);
    }
}
