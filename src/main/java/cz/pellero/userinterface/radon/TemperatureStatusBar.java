/*
 * Builds the strip below the temperature chart: a date-range label and a Statistics button,
 * right-aligned in one panel returned by getComponent. Both controls forward to the parent window.
 * Clicking the label hands the temperature chart to TimeSeriesChartHelper.changeRange, and the
 * button asks the parent for statistics on that same chart.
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
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TemperatureStatusBar
{
    private final JLabel dateRangeLabel;
    private final JPanel panel;

    public TemperatureStatusBar(RadonViewGraphicalUserInterface parent)
    {
        this.dateRangeLabel = new JLabel()
        {{
            setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
        }};
        JButton statisticsButton = new JButton("Statistics")
        {{
            addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    // Passes the temperature chart with the constant 1, whereas the radon bar
                    // calls its own showRadonStatistics.
                    parent.showStatistics(parent.getTemperatureChart(), 1);
                }
            });
        }};
        JPanel statisticsPanel = new JPanel(new BorderLayout())
        {{
            add(dateRangeLabel, BorderLayout.WEST);
            add(statisticsButton, BorderLayout.EAST);
        }};
        panel = new JPanel(new BorderLayout())
        {{
            setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 5));

            // Nothing goes into west or center, so the label and button sit at the right edge and
            // the rest of the row stays blank.
            add(statisticsPanel, BorderLayout.EAST);
        }};

        // Only clicks act; the remaining handlers are empty stubs required by MouseListener. The
        // label text is not set in this class and stays empty until set through getDateRangeLabel.
        this.dateRangeLabel.addMouseListener(new MouseListener()
        {
            public void mouseClicked(MouseEvent mouseEvent)
            {
                TimeSeriesChartHelper.changeRange(parent.getTemperatureChart(), mouseEvent.getComponent());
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

    public JLabel getDateRangeLabel()
    {
        return dateRangeLabel;
    }

    public JPanel getComponent()
    {
        return panel;
    }
}
