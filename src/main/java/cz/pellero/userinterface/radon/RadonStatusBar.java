/*
 * Builds the strip below the radon chart and packs it into one panel returned by getComponent. The
 * strip holds checkboxes that show or hide data series, a clickable date-range label and a
 * Statistics button. Every control only forwards to the parent window or to TimeSeriesChartHelper,
 * and each checkbox carries ToggleCheckBoxActionListener instances bound to a RadonChartDataIndex.
 * redrawCharts re-runs all of those listeners without any user click.
 */
package cz.pellero.userinterface.radon;

import cz.pellero.charts.TimeSeriesChartHelper;
import cz.pellero.userinterface.RadonViewGraphicalUserInterface;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jfree.chart.axis.NumberAxis;

/**
 * Status bar of the radon chart.
 */
public class RadonStatusBar
{
    private final JCheckBox radonACheckBox;
    private final JCheckBox radonACCheckBox;
    private final JCheckBox temperatureCheckBox;
    private final JCheckBox relativeHumidityCheckBox;
    private final JCheckBox absoluteHumidityCheckBox;
    private final JCheckBox highVoltageCheckBox;
    private final JCheckBox movingAverageCheckBox;
    private final JLabel dateRangeLabel;
    private final JPanel panel;

    public RadonStatusBar(RadonViewGraphicalUserInterface parent)
    {
        radonACheckBox = new JCheckBox("A");
        radonACheckBox.addActionListener(new ToggleCheckBoxActionListener(parent, RadonChartDataIndex.RADON_A));
        radonACCheckBox = new JCheckBox("A+C");
        radonACCheckBox.addActionListener(new ToggleCheckBoxActionListener(parent, RadonChartDataIndex.RADON_AC));
        temperatureCheckBox = new JCheckBox("Temperature");
        // Temperature, both humidities and high voltage each get a separate NumberAxis, created
        // once here and handed to their listener; the radon series pass none.
        temperatureCheckBox.addActionListener(new ToggleCheckBoxActionListener(parent, RadonChartDataIndex.TEMPERATURE, createNumberAxis("Temperature (dotted)")));
        relativeHumidityCheckBox = new JCheckBox("Relative humidity");
        relativeHumidityCheckBox.addActionListener(new ToggleCheckBoxActionListener(parent, RadonChartDataIndex.RELATIVE_HUMIDITY, createNumberAxis("Humidity (dashed)")));
        absoluteHumidityCheckBox = new JCheckBox("Absolute humidity");
        absoluteHumidityCheckBox.addActionListener(new ToggleCheckBoxActionListener(parent, RadonChartDataIndex.ABSOLUTE_HUMIDITY, createNumberAxis("Absolute humidity (dash / dot / dot / dot)")));
        highVoltageCheckBox = new JCheckBox("High voltage");
        highVoltageCheckBox.addActionListener(new ToggleCheckBoxActionListener(parent, RadonChartDataIndex.HIGH_VOLTAGE, createNumberAxis("High voltage (dash / dot)")));
        movingAverageCheckBox = new JCheckBox("24-hour moving average");
        movingAverageCheckBox.addActionListener(new ToggleCheckBoxActionListener(parent, RadonChartDataIndex.RADON_A_MOVING_AVERAGE));
        // The moving-average checkbox carries two listeners, so one click reaches both the A and
        // A+C moving-average indices.
        movingAverageCheckBox.addActionListener(new ToggleCheckBoxActionListener(parent, RadonChartDataIndex.RADON_AC_MOVING_AVERAGE));
        // The 5-pixel right padding keeps the date text off the Statistics button; no text is set
        // in this class, and getDateRangeLabel exposes the label.
        dateRangeLabel = new JLabel()
        {{
            setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
        }};
        JPanel additionalDataTogglePanel = new JPanel()
        {{
            // The negative top and bottom insets offset the FlowLayout's default 5-pixel vertical
            // gaps, so the checkbox row takes less height.
            setBorder(BorderFactory.createEmptyBorder(-5, 0, -5, 0));

            // The add order is the on-screen order, so the moving-average box sits right after the
            // two radon boxes even though it is built last.
            add(radonACheckBox);
            add(radonACCheckBox);
            add(movingAverageCheckBox);
            add(temperatureCheckBox);
            add(relativeHumidityCheckBox);
            add(absoluteHumidityCheckBox);
            add(highVoltageCheckBox);
        }};
        JButton statisticsButton = new JButton("Statistics")
        {{
            addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    parent.showRadonStatistics();
                }
            });
        }};
        JPanel statisticsPanel = new JPanel(new BorderLayout())
        {{
            add(dateRangeLabel, BorderLayout.WEST);
            add(statisticsButton, BorderLayout.EAST);
        }};

        // The BorderLayout center stays empty, so any extra width becomes a gap between the
        // toggles and the statistics group.
        panel = new JPanel(new BorderLayout())
        {{
            setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 5));

            add(additionalDataTogglePanel, BorderLayout.WEST);
            add(statisticsPanel, BorderLayout.EAST);
        }};

        // Only a click does anything; the other four methods are empty because MouseListener
        // requires all five.
        dateRangeLabel.addMouseListener(new MouseListener()
        {
            public void mouseClicked(MouseEvent mouseEvent)
            {
                TimeSeriesChartHelper.changeRange(parent.getRadonChart(), mouseEvent.getComponent());
            }

            public void mousePressed(MouseEvent mouseEvent)
            {
            }

            public void mouseReleased(MouseEvent mouseEvent)
            {
            }

            public void mouseEntered(MouseEvent mouseEvent)
            {
            }

            public void mouseExited(MouseEvent mouseEvent)
            {
            }
        });
    }

    /**
     * With zero inclusion off, auto-ranging fits the axis to the data: temperatures of 18 to 24
     * fill the axis instead of being squeezed into 0 to 24.
     */
    private NumberAxis createNumberAxis(String label)
    {
        return new NumberAxis(label)
        {{
            setAutoRangeIncludesZero(false);
        }};
    }

    public JCheckBox getRadonACheckBox()
    {
        return radonACheckBox;
    }

    public JCheckBox getRadonACCheckBox()
    {
        return radonACCheckBox;
    }

    public JCheckBox getTemperatureCheckBox()
    {
        return temperatureCheckBox;
    }

    public JCheckBox getRelativeHumidityCheckBox()
    {
        return relativeHumidityCheckBox;
    }

    public JCheckBox getAbsoluteHumidityCheckBox()
    {
        return absoluteHumidityCheckBox;
    }

    public JCheckBox getHighVoltageCheckBox()
    {
        return highVoltageCheckBox;
    }

    public JCheckBox getMovingAverageCheckBox()
    {
        return movingAverageCheckBox;
    }

    public JLabel getDateRangeLabel()
    {
        return dateRangeLabel;
    }

    public JPanel getComponent()
    {
        return panel;
    }

    /**
     * Calls each listener directly with a synthetic event whose source is the checkbox, so
     * selection states stay unchanged. Listeners added through the getters fire too, since
     * getActionListeners returns every registered one.
     */
    public void redrawCharts()
    {
        JCheckBox[] radonToggleCheckBoxes = new JCheckBox[]{
                getRadonACheckBox(),
                getRadonACCheckBox(),
                getTemperatureCheckBox(),
                getRelativeHumidityCheckBox(),
                getAbsoluteHumidityCheckBox(),
                getHighVoltageCheckBox(),
                getMovingAverageCheckBox()};
        for (JCheckBox radonToggleCheckBox : radonToggleCheckBoxes)
        {
            for (ActionListener actionListener : radonToggleCheckBox.getActionListeners())
            {
                actionListener.actionPerformed(new ActionEvent(radonToggleCheckBox, ActionEvent.ACTION_PERFORMED, null));
            }
        }
    }
}
