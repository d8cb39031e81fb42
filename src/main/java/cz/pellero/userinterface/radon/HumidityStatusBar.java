/*
 * Builds the humidity panel's status strip: a date-range label and a Statistics button grouped at
 * the right edge of an outer panel. Clicking the label calls TimeSeriesChartHelper.changeRange
 * with the humidity chart and the label. The button asks the parent to show statistics for the
 * humidity chart. getDateRangeLabel exposes the label and getComponent returns the outer panel for
 * embedding.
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

/**
 *
 * Humidity panel status bar with buttons and labels.
 *
 */
public class HumidityStatusBar {
    /**
     * The 5-pixel right empty border keeps the label text from touching the button beside it.
     */
    private final JLabel dateRangeLabel = new JLabel() {{
        setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
    }};

    private final JPanel panel;
    
    public HumidityStatusBar(RadonViewGraphicalUserInterface parent) {
        final JButton statisticsButton = new JButton("Statistics") {{
            addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    // The chart is fetched from the parent on every click, so it always uses the
                    // chart current at that moment.
                    parent.showStatistics(parent.getHumidityChart(), 0);
                }
            });
        }};

        final JPanel statisticsPanel = new JPanel(new BorderLayout()) {{
            add(dateRangeLabel, BorderLayout.WEST);
            add(statisticsButton, BorderLayout.EAST);
        }};

        panel = new JPanel(new BorderLayout()) {{
            setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 5));
            // Only the east slot is filled, so the label and button sit flush right and the rest
            // of the bar stays empty.
            add(statisticsPanel, BorderLayout.EAST);
        }};

        dateRangeLabel.addMouseListener(new MouseListener(){
            // Only full clicks change the range; the event's component is the label itself.
            @Override public void mouseClicked(MouseEvent mouseEvent) { TimeSeriesChartHelper.changeRange(parent.getHumidityChart(), mouseEvent.getComponent()); }
            @Override public void mousePressed(MouseEvent mouseEvent) { }
            @Override public void mouseReleased(MouseEvent mouseEvent) { }
            @Override public void mouseEntered(MouseEvent mouseEvent) { }
            @Override public void mouseExited(MouseEvent mouseEvent) { }
        });
    }

    public JLabel getDateRangeLabel() {
        return dateRangeLabel;
    }

    public JPanel getComponent() {
        return panel;
    }
}
