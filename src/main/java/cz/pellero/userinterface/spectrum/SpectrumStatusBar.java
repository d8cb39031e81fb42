/*
 * Builds the bar shown with the spectrum chart. On the left are buttons that hide, show or invert
 * the visible series and toggle discrimination-level bands. On the right are a channel-range label
 * and a Statistics button. Construction also registers a plot change listener that is given the
 * label, and adds four translucent interval markers to the chart, so the parent's chart must exist
 * before this is built.
 */
package cz.pellero.userinterface.spectrum;

import cz.pellero.userinterface.RadonViewGraphicalUserInterface;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jfree.chart.plot.IntervalMarker;
import org.jfree.ui.Layer;

public class SpectrumStatusBar {

    private final JPanel panel;

    public SpectrumStatusBar(RadonViewGraphicalUserInterface parent) {

        JLabel channelRangeLabel = new JLabel() {
            {
                setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
            }
        };
        // The label is handed to a listener on the plot, so its text comes from plot change events
        // rather than from this class.
        parent.getSpectrumChart().getPlot().addChangeListener(new ChartPlotChangeListener(channelRangeLabel));

        JButton statisticsButton = new JButton("Statistics") {
            {
                addActionListener(new StatisticsButtonActionListener(parent));
            }
        };

        JPanel statisticsPanel = new JPanel(new BorderLayout()) {
            {
                add(channelRangeLabel, BorderLayout.WEST);
                add(statisticsButton, BorderLayout.EAST);
            }
        };

        JButton hideAllButton = new JButton("Hide all") {
            {
                addActionListener(new HideAllButtonActionListener(parent));
            }
        };
        JButton showAllButton = new JButton("Show all") {
            {
                addActionListener(new ShowAllButtonActionListener(parent));
            }
        };
        JButton invertSelectionButton = new JButton("Invert selection") {
            {
                addActionListener(new InvertSelectionButtonActionListener(parent));
            }
        };

        // Four adjacent domain bands, 1–40, 40–65, 65–85 and 85–100, each in its own colour with
        // alpha 128, so the spectrum stays visible through it.
        IntervalMarker[] discriminationLevelMarkers = new IntervalMarker[]{
            new IntervalMarker(1, 40) {
                {
                    setPaint(new Color(215, 241, 250, 128));
                }
            },
            new IntervalMarker(40, 65) {
                {
                    setPaint(new Color(253, 255, 191, 128));
                }
            },
            new IntervalMarker(65, 85) {
                {
                    setPaint(new Color(255, 220, 191, 128));
                }
            },
            new IntervalMarker(85, 100) {
                {
                    setPaint(new Color(203, 255, 184, 128));
                }
            }
        };

        // The markers go on the background layer so they are drawn behind the series. The same
        // array is passed to the discrimination-level button's listener, which therefore acts on
        // markers already on the plot.
        for (IntervalMarker discriminationLevelMarker : discriminationLevelMarkers) {

            parent.getSpectrumChart().getXYPlot().addDomainMarker(discriminationLevelMarker, Layer.BACKGROUND);
        }

        JButton discriminationLevelsButton = new JButton("Discrimination levels") {
            {
                addActionListener(new DiscriminationLevelsButtonActionListener(parent, discriminationLevelMarkers));
            }
        };

        JPanel toolsPanel = new JPanel() {
            {
                // Negative top and bottom insets offset the vertical gaps that the panel's default
                // FlowLayout adds around the buttons, keeping the bar short.
                setBorder(BorderFactory.createEmptyBorder(-5, 0, -5, 0));
                add(hideAllButton);
                add(showAllButton);
                add(invertSelectionButton);
                add(discriminationLevelsButton);
            }
        };

        // The centre of the outer panel stays empty, so any extra width becomes a gap between the
        // tools on the left and the statistics on the right.
        panel = new JPanel(new BorderLayout()) {
            {
                setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 5));
                add(statisticsPanel, BorderLayout.EAST);
                add(toolsPanel, BorderLayout.WEST);
            }
        };
    }

    /**
     * Returns the single panel built in the constructor, the same instance on every call.
     */
    public JPanel getComponent() {

        return panel;
    }
}
