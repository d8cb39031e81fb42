/*
 * Builds and runs the main window of a radon probe viewer. Probe records come from files, read
 * through a chosen RadonParser, or from a central unit reached over a serial port. They are stored
 * in the shared Dataset and plotted on Radon, Temperature and Humidity tabs, in one internal frame
 * per probe, and on optional closeable tabs for sums, high voltage, absolute humidity, moving
 * average, nonlinear regression and spectra. File loading runs getRadonFilesFromChooser →
 * fillChartsFromFiles → fillCharts(names, streams) → fillCharts(records); without the add flag,
 * initializeCharts and initializeUserInterface rebuild everything first. Most optional tabs hang
 * DatasetChangeListeners on the radon chart's dataset and rebuild from data whenever it changes,
 * and Dataset probe renames reach every chart through changeProbeName.
 */
package cz.pellero.userinterface;

import cz.pellero.charts.LineAndShapeRenderer;
import cz.pellero.charts.LinePlot;
import cz.pellero.charts.LineStroke;
import cz.pellero.charts.Panel;
import cz.pellero.charts.RadonChartMouseListener;
import cz.pellero.charts.RadonToolTipGenerator;
import cz.pellero.charts.SplineRenderer;
import cz.pellero.charts.TimeSeriesChart;
import cz.pellero.charts.TimeSeriesChartHelper;
import cz.pellero.charts.TimeSeriesPlot;
import cz.pellero.communication.Communication;
import cz.pellero.communication.CommunicationDispatcher;
import cz.pellero.communication.eeprom.GetRadonRecordsStatusRunnable;
import cz.pellero.communication.eeprom.GetRecordsStatusListener;
import cz.pellero.communication.eeprom.GetSpectrumRecordsStatusRunnable;
import cz.pellero.communication.eeprom.MapEEPROMStatusListener;
import cz.pellero.communication.eeprom.SpectrumRecord;
import cz.pellero.communication.serial.JSSCSerialPort;
import cz.pellero.communication.serial.SerialPort;
import cz.pellero.communication.serial.SerialPortException;
import cz.pellero.math.regression.NonlinearRegression;
import cz.pellero.math.regression.NonlinearRegressionActionListener;
import cz.pellero.math.regression.RegressionType;
import cz.pellero.model.radon.Dataset;
import cz.pellero.model.radon.ProbeNameChangeListener;
import cz.pellero.model.radon.Record;
import cz.pellero.model.radon.Records;
import cz.pellero.parsers.AlphaGuardParser;
import cz.pellero.parsers.Radim3AParser;
import cz.pellero.parsers.RadonParser;
import cz.pellero.parsers.TERAParser;
import cz.pellero.time.DatePicker;
import cz.pellero.time.DateTimePicker;
import cz.pellero.time.Day;
import cz.pellero.time.WrongDateException;
import cz.pellero.time.WrongTimeException;
import cz.pellero.userinterface.radon.GenerateWorkplaceReportButtonActionListener;
import cz.pellero.userinterface.radon.HumidityStatusBar;
import cz.pellero.userinterface.radon.RadonChartDataIndex;
import cz.pellero.userinterface.radon.RadonStatusBar;
import cz.pellero.userinterface.radon.TemperatureStatusBar;
import cz.pellero.userinterface.spectrum.SaveSpectraToFilesActionListener;
import cz.pellero.userinterface.spectrum.ShowSingleSpectrumActionListener;
import cz.pellero.userinterface.spectrum.SpectrumFileChooser;
import cz.pellero.userinterface.spectrum.SpectrumStatusBar;
import cz.pellero.utility.Configuration;
import cz.pellero.utility.JTableConverter;
import cz.pellero.utility.logging.Level;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventListener;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math3.util.Precision;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.event.PlotChangeEvent;
import org.jfree.chart.event.PlotChangeListener;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.time.DateRange;
import org.jfree.data.time.MovingAverage;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * This class represents main graphical user interface for radon probes data processing.
 */
public final class RadonViewGraphicalUserInterface extends JFrame {
    
    /**
     * Current application version.
     */
    public static final String VERSION = "1.1.0";
    
    /**
     * Represents data loaded from devices.
     */
    Dataset data = new Dataset();
    
    /**
     * Time series chart with all radon probes data.
     */
    TimeSeriesChart radonChart;
    
    /**
     * Time series chart with all temperatures probes data.
     */
    TimeSeriesChart temperatureChart;
    
    /**
     * Time series chart with all humidity probes data.
     */
    TimeSeriesChart humidityChart;
    
    /**
     * Labels shown on the main tabs while no data are loaded.
     */
    JLabel radonLoadDataLabel = getLoadDataLabel();
    /**
     * Each tab gets its own placeholder instance because a Swing component can sit in only one
     * container at a time; initializeCharts removes the temperature and humidity placeholders, and
     * initializeRadonChart the radon one, when the first charts are built.
     */
    JLabel humidityLoadDataLabel = getLoadDataLabel();
    JLabel temperatureLoadDataLabel = getLoadDataLabel();
    
    /**
     * The status bars receive this window and are docked at the SOUTH edge of their tabs by the
     * constructor; their date range labels are kept up to date by the plot change listeners
     * installed in initializeCharts and initializeRadonChart.
     */
    private final RadonStatusBar radonStatusBar = new RadonStatusBar(this);
    private final TemperatureStatusBar temperatureStatusBar = new TemperatureStatusBar(this);
    private final HumidityStatusBar humidityStatusBar = new HumidityStatusBar(this);
    
    /**
     * Radon charts for each probe.
     */
    ArrayList<JFreeChart> radonInternalFrameCharts;
    
    /**
     * Temperature charts for each probe.
     */
    ArrayList<JFreeChart> temperatureInternalFrameCharts;
    
    /**
     * Humidity charts for each probe.
     */
    ArrayList<JFreeChart> humidityInternalFrameCharts;
    
    /**
     * Current spectrum chart.
     */
    JFreeChart spectrumChart;
    
    /**
     * Panel for spectrum chart.
     */
    Panel spectrumChartPanel;
    
    /**
     * Application configuration.
     */
    Configuration configuration = new Configuration();

    /**
     * Offset used by the nonlinear regression approximation, -1 by default.
     */
    AtomicInteger nonlinearRegressionApproximationOffset = new AtomicInteger(-1);
    
    /**
     * Summation time series charts, created on demand.
     */
    private final TimeSeriesChart[] summationCharts = new TimeSeriesChart[4];
    
    /**
     * Tab panels for sums 1 to 4, created lazily by getSummationPanel, where sum index 1 maps to
     * slot 0. initializeUserInterface resets every slot to null so that a fresh load builds new
     * panels instead of reusing ones that hold charts of the old data.
     */
    private final JPanel[] summationPanels = new JPanel[4];
    /**
     * Date range labels for the four sum tabs, created lazily by getSummationDateRangeLabel with
     * the same 1-based to 0-based slot mapping; unlike the panels they are not reset on a new
     * load.
     */
    final JLabel[] summationDateRangeLabel = new JLabel[4];
    
    /**
     * Date range label for all summations chart.
     */
    final JLabel allSummationsDateRangeLabel = createRangeLabel();
    
    /**
     * Date range label for sum of summations chart.
     */
    final JLabel summationOfSummationsDateRangeLabel = createRangeLabel();

    /**
     * Creates the main window with the given configuration.
     * @param configuration the application configuration
     */
    public RadonViewGraphicalUserInterface(Configuration configuration) {
        // The no-argument constructor builds the whole window first and the configuration is
        // swapped in afterwards. This works because the listeners created during construction read
        // the configuration field only when they fire, and by then it holds the passed instance.
        this();
        this.configuration = configuration;
    }
    
    /**
     * Creates the main window.
     */
    public RadonViewGraphicalUserInterface() {
        
        // create List<Image> from different sizes
        ArrayList<Image> images = new ArrayList<>();
        // The logo is loaded in four sizes; setIconImages lets the window system choose the most
        // suitable image for each place it shows the icon.
        for (String imageSize : new String[] {"16x16", "32x32", "64x64", "128x128"}) {
            images.add( new ImageIcon(getClass().getResource("/cz/pellero/images/logo/" + imageSize + ".png")).getImage() );
        }
        setIconImages(images);

        // initComponents has to run before the following lines because it creates radonPanel, the
        // other tab panels and probesDesktopPane; using them earlier would reach null fields.
        initComponents();
        
        // Status bars take the SOUTH slot of each BorderLayout panel, which leaves CENTER free for
        // the placeholder label now and for the chart panel later.
        radonPanel.add(radonStatusBar.getComponent(), BorderLayout.SOUTH);
        temperaturePanel.add(temperatureStatusBar.getComponent(), BorderLayout.SOUTH);
        humidityPanel.add(humidityStatusBar.getComponent(), BorderLayout.SOUTH);

        // Adding without a constraint puts the placeholder into BorderLayout's CENTER slot; the
        // chart initializers remove it when they build the first chart for the tab.
        radonPanel.add(radonLoadDataLabel);
        temperaturePanel.add(temperatureLoadDataLabel);
        humidityPanel.add(humidityLoadDataLabel);
        
        // ImprovedDesktopManager manages the probe frames on this desktop; its static
        // alignInternalFrames is also what alignInternalFrames in this class calls.
        probesDesktopPane.setDesktopManager(new ImprovedDesktopManager());
        // On every resize of the desktop pane, each internal frame is passed to the manager's
        // dragFrame at its current position, so the manager's frame placement runs again for the
        // new desktop size.
        probesDesktopPane.addComponentListener(new ComponentListener() {
            @Override
            public void componentResized(ComponentEvent event) {
                for (JInternalFrame frame : probesDesktopPane.getAllFrames()) {
                    probesDesktopPane.getDesktopManager().dragFrame(frame, frame.getX(), frame.getY());
                }
            }

            // The remaining component events need no handling.
            @Override
            public void componentMoved(ComponentEvent event) {}
            
            @Override
            public void componentShown(ComponentEvent event) {}
            
            @Override
            public void componentHidden(ComponentEvent event) {}
        });
        
    }

    /**
     * A click on the placeholder does the same as Data > Load from file: choose files, parse them
     * with TERAParser and replace any data (add=false). A cancelled chooser returns null, which
     * fillChartsFromFiles ignores.
     */
    private JLabel getLoadDataLabel() {
        return new JLabel("No data loaded! Click here to load data.", SwingConstants.CENTER) {
            {
                addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent event) {
                        fillChartsFromFiles(getRadonFilesFromChooser(), new TERAParser(), false);
                    }
                });
            }
        };
    }
    
    /**
     * Date range labels get 5 pixels of empty border on the right so their text does not touch the
     * Statistics button placed next to them.
     */
    private JLabel createRangeLabel() {
        return new JLabel() {
            {
                setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
            }
        };
    }
    
    /**
     * Renames one probe everywhere it appears: internal frame titles, probe window chart titles
     * and series keys, series on the opened optional tabs and series on the three main charts.
     * initializeCharts wires it as the Dataset's ProbeNameChangeListener, so every
     * Dataset.renameProbe call ends here. The charts that changed are collected and notified at
     * the end so they redraw with the new legend names.
     */
    private void changeProbeName( final String oldName, final String newName ) {
        // change title for internal frames
        for (JInternalFrame frame : probesDesktopPane.getAllFrames()) {
            // Frame titles equal the bare probe name (createInternalFrameChart uses the series key
            // as the title), so an exact comparison finds all windows of that probe.
            if (frame.getTitle().equals(oldName)) {
                frame.setTitle(newName);
            }
        }
        
        ArrayList<JFreeChart> chartsChanged = new ArrayList<>();
        
        // change titles and names of internal frame charts
        for ( JFreeChart chart : getAllInternalFrameCharts() ) {
            // Chart titles are the probe name, a space and the capitalised type, so the part after
            // the old name is kept: renaming P1 to Cellar turns 'P1 Radon A' into 'Cellar Radon
            // A'.
            String title = chart.getTitle().getText();
            // Each probe window chart has a single-series collection;
            // TimeSeriesCollection.getSeries(key) returns null when the chart belongs to another
            // probe, which skips it.
            TimeSeriesCollection dataset = (TimeSeriesCollection) chart.getXYPlot().getDataset();
            TimeSeries series = dataset.getSeries(oldName);
            if ( series != null ) {
                chart.setTitle( newName + title.substring(oldName.length()) );
                series.setKey(newName);
                chartsChanged.add(chart);
            }
        }
        
        // change names of this probe on the optional panel charts
        JPanel[] optionalPanels = {
            allSummationsPanel, getSummationPanel(1), getSummationPanel(2), getSummationPanel(3), getSummationPanel(4),
            summationOfSummationsPanel, highVoltagePanel,absoluteHumidityPanel,nonlinearRegressionPanel,movingAveragePanel
        };
        // Tabs that were never opened have a null panel; getSummationPanel creates empty panels on
        // demand, so a sum panel may also have no children, and both cases are skipped.
        for ( JPanel panel : optionalPanels ) {
            if ( panel == null || panel.getComponentCount() <= 0) {
                continue;
            }
            // The cast relies on the chart panel being the first child; each show method builds
            // its chart on the tab panel before it adds the SOUTH control strip.
            Panel chartPanel = (Panel) panel.getComponents()[0];
            TimeSeriesPlot plot = (TimeSeriesPlot) chartPanel.getChart().getXYPlot();
            // Optional charts can hold several datasets, for example one per sum on the All sums
            // tab, so every dataset is searched for the old key.
            for ( XYDataset dataset : plot.getDatasets() ) {
                TimeSeries series = ((TimeSeriesCollection) dataset).getSeries(oldName);
                if ( series != null ) {
                    series.setKey(newName);
                    chartsChanged.add(chartPanel.getChart());
                }
            }
        }
        
        // change names on the main charts
        for ( TimeSeriesChart chart : new TimeSeriesChart[] {temperatureChart,humidityChart,radonChart} ) {
            for ( XYDataset dataset : chart.getXYPlot().getDatasets() ) {
                TimeSeries series = ((TimeSeriesCollection) dataset).getSeries(oldName);
                if ( series != null ) {
                    series.setKey(newName);
                    chartsChanged.add(chart.getChart());
                }
            }
        }
        
        // notify the changed charts so they are redrawn with the new names
        for ( JFreeChart chart : chartsChanged ) {
            chart.fireChartChanged();
        }
    }
    
    /**
     * The shared Dataset with all loaded probe records, used by helper classes such as the status
     * bars and report listeners.
     */
    public Dataset getDataset() {
        return data;
    }
    
    public TimeSeriesChart getRadonChart() {
        return radonChart;
    }
    
    public TimeSeriesChart getTemperatureChart() {
        return temperatureChart;
    }
    
    public TimeSeriesChart getHumidityChart() {
        return humidityChart;
    }
        
    public JFreeChart getSpectrumChart() {
        return spectrumChart;
    }
    
    /**
     * Valid only after fillSpectrumChart has created spectrumChart; that method always sets an
     * XYSeriesCollection as the plot dataset, which is what makes the cast hold.
     */
    public XYSeriesCollection getSpectrumDataset() {
        return (XYSeriesCollection) (spectrumChart.getXYPlot().getDataset());
    }
    
    public JMenuItem getToggleShapesMenuItem() {
        return toggleShapesMenuItem;
    }
    
    public RadonStatusBar getRadonStatusBar() {
        return radonStatusBar;
    }
    
    public Configuration getConfiguration() {
        return configuration;
    }
    
    /**
     * Returns the tab panel for sum index 1 to 4 and creates it on first use; the index is
     * 1-based, so index 4 uses slot 3, and 0 or 5 falls outside the array.
     */
    private JPanel getSummationPanel( int index ) {
        if (summationPanels[index - 1] == null) {
            summationPanels[index - 1] = new JPanel( new BorderLayout() );
        }
        return summationPanels[index - 1];
    }
    
    /**
     * Returns the date range label for sum index 1 to 4, created on first use through
     * createRangeLabel, with the same slot mapping as getSummationPanel.
     */
    private JLabel getSummationDateRangeLabel( int index ) {
        if (summationDateRangeLabel[index - 1] == null) {
            summationDateRangeLabel[index - 1] = createRangeLabel();
        }
        return summationDateRangeLabel[index - 1];
    }
    
    /**
     * Returns current chart selection range.
     * @param chart the chart of which date range selection is obtain
     * @return current chart selection range
     */
    String getDateRangeText( TimeSeriesChart chart ) {
        // A null range means nothing is selected and yields null; otherwise both ends are
        // formatted to the minute and joined with ' to ', for example 'yyyy-MM-dd 09:00 to
        // yyyy-MM-dd 17:30' with real dates in place of the pattern letters.
        DateRange range = chart.getSelectedDateRange();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return range == null ? null : (formatter.format(range.getLowerDate()) + " to " + formatter.format(range.getUpperDate()));
    }
    
    /**
     * Updates date range label according to the selection range of a chart.
     */
    void updateDateRangeLabel(TimeSeriesChart chart, JLabel label) {
        // With no selection the label receives null and shows nothing; the method is called from
        // plot change listeners, so the label follows every zoom or selection change.
        label.setText(getDateRangeText(chart));
    }
    
    /**
     * Resets menu items and status bar check boxes and closes all optional tabs.
     */
    private void initializeUserInterface() {
        // The shape and spline menu items are reset to off because initializeCharts has just
        // created charts with fresh renderers.
        toggleShapesMenuItem.setSelected(false);
        toggleSplineInterpolationMenuItem.setSelected(false);
        
        // The radon check boxes start disabled and unselected; fillCharts enables and selects each
        // one only when the loaded data contain values of that kind, and
        // nonlinearRegressionMenuItemActionPerformed later reads the enabled state to decide which
        // radon types to offer.
        radonStatusBar.getRadonACheckBox().setEnabled(false);
        radonStatusBar.getRadonACCheckBox().setEnabled(false);
        radonStatusBar.getRadonACheckBox().setSelected(false);
        radonStatusBar.getRadonACCheckBox().setSelected(false);
        radonStatusBar.getTemperatureCheckBox().setSelected(false);
        radonStatusBar.getRelativeHumidityCheckBox().setSelected(false);
        radonStatusBar.getAbsoluteHumidityCheckBox().setSelected(false);
        radonStatusBar.getMovingAverageCheckBox().setSelected(false);
        
        // Calling getSummationPanel here creates empty panels for sums that were never opened;
        // they are not in the tabbed pane, so indexOfComponent returns -1 and nothing happens for
        // them.
        JPanel[] panelsToClose = {
            allSummationsPanel, getSummationPanel(1), getSummationPanel(2), getSummationPanel(3), getSummationPanel(4),
                summationOfSummationsPanel, highVoltagePanel, absoluteHumidityPanel, nonlinearRegressionPanel, movingAveragePanel
        };
        boolean optionalPanelRemoved = false;
        for ( JPanel panel : panelsToClose ) {
            if ( radonTabbedPane.indexOfComponent(panel) != -1 ) {
                radonTabbedPane.remove(panel);
                optionalPanelRemoved = true;
            }
        }
        // The Radon tab is selected only when a visible optional tab was actually removed, so the
        // user's current tab is otherwise left alone.
        if ( optionalPanelRemoved ) {
            radonTabbedPane.setSelectedComponent(radonPanel);
        }
        // Clearing the slots makes the next Sum tab build a new panel, since the old panels hold
        // charts and controls tied to the old data.
        for ( int i = 0; i < summationPanels.length; i++ ) {
            summationPanels[i] = null;
        }
    }
    
    /**
     * Removes the chart on the radon tab and puts a new one.
     */
    void initializeRadonChart() {
        // On the first call the placeholder label is still in the panel; on later calls the
        // previous chart's panel is removed instead, so the tab never holds two charts.
        if ( radonChart != null ) {
            radonPanel.remove(radonChart.getPanel());
        }
        else {
            radonPanel.remove(radonLoadDataLabel);
        }
        // The new chart is given radonPanel as its container, and its instance initializer
        // subscribes to plot changes so the status bar's date range label follows zoom and
        // selection.
        radonChart = new TimeSeriesChart("Radon", "Bq / m³", radonPanel) {
            {
                getPlot().addChangeListener(new PlotChangeListener() {
                    @Override
                    public void plotChanged(PlotChangeEvent event) {
                        // The listener reads the outer radonChart field at call time, and that
                        // field holds this chart only once the constructor has returned and the
                        // assignment is done.
                        updateDateRangeLabel(radonChart, radonStatusBar.getDateRangeLabel());
                    }
                });
            }
        };
        // Every chart mouse listener already registered on the panel is removed, so
        // RadonChartMouseListener, which reports to the radon status bar, is the only one handling
        // chart clicks.
        EventListener[] listeners = radonChart.getPanel().getListeners(ChartMouseListener.class);
        for ( EventListener listener : listeners ) {
            radonChart.getPanel().removeChartMouseListener( (ChartMouseListener) listener );
        }
        
        radonChart.getPanel().addChartMouseListener( new RadonChartMouseListener(radonStatusBar) );
        
        // initialize all the data containers whose range are specified in RadonChartDataIndex enum
        for ( RadonChartDataIndex dataType : RadonChartDataIndex.values() ) {
            // One empty collection per RadonChartDataIndex value makes each dataset index equal to
            // the enum ordinal; fillCharts and the renderers below address datasets through those
            // ordinals.
            radonChart.setDataset( dataType.ordinal(), new TimeSeriesCollection() );
        }
        
        XYPlot xyPlot = radonChart.getXYPlot();
        
        // map each of these datasets to its own range axis
        xyPlot.mapDatasetToRangeAxis( RadonChartDataIndex.HIGH_VOLTAGE.ordinal(), RadonChartDataIndex.HIGH_VOLTAGE.ordinal() );
        xyPlot.mapDatasetToRangeAxis( RadonChartDataIndex.RELATIVE_HUMIDITY.ordinal(), RadonChartDataIndex.RELATIVE_HUMIDITY.ordinal() );
        xyPlot.mapDatasetToRangeAxis( RadonChartDataIndex.ABSOLUTE_HUMIDITY.ordinal(), RadonChartDataIndex.ABSOLUTE_HUMIDITY.ordinal() );
        xyPlot.mapDatasetToRangeAxis( RadonChartDataIndex.TEMPERATURE.ordinal(), RadonChartDataIndex.TEMPERATURE.ordinal() );
        
        try {
            // The tooltip generator takes the temperature and humidity datasets, which is why
            // initializeCharts creates those two charts before it calls this method.
            LineAndShapeRenderer timeSeriesRenderer = new LineAndShapeRenderer() {
                {
                    setBaseToolTipGenerator(new RadonToolTipGenerator(temperatureChart.getDataset(), humidityChart.getDataset()));
                    // Automatic per-series strokes are off, so the base stroke set below is used
                    // for every series in the dataset the renderer draws.
                    setAutoPopulateSeriesStroke(false);
                }
            };
            
            // set appropriate renderer to the chart data series
            timeSeriesRenderer.setBaseStroke( LineStroke.REGULAR_THIN );
            // Radon A is drawn with the thin regular stroke and radon A+C with the regular one, so
            // the two radon kinds can be told apart on one chart.
            xyPlot.setRenderer( RadonChartDataIndex.RADON_A.ordinal(), timeSeriesRenderer );
            
            // Each following renderer is a clone of the previous one, so the tooltip generator and
            // the stroke flag carry over while every dataset gets its own renderer object; only
            // the stroke changes from step to step.
            timeSeriesRenderer = (LineAndShapeRenderer) timeSeriesRenderer.clone();
            timeSeriesRenderer.setBaseStroke( LineStroke.REGULAR );
            xyPlot.setRenderer( RadonChartDataIndex.RADON_AC.ordinal(), timeSeriesRenderer );
            
            timeSeriesRenderer = (LineAndShapeRenderer) timeSeriesRenderer.clone();
            // From the moving average renderers on, clones show the standard time series tooltip
            // instead of RadonToolTipGenerator.
            timeSeriesRenderer.setBaseToolTipGenerator( StandardXYToolTipGenerator.getTimeSeriesInstance() );
            timeSeriesRenderer.setBaseStroke( new BasicStroke(0.3f) );
            // The moving averages are drawn with hairline strokes of 0.3 for A and 0.6 for A+C,
            // thinner than the raw radon lines they overlay.
            xyPlot.setRenderer( RadonChartDataIndex.RADON_A_MOVING_AVERAGE.ordinal(), timeSeriesRenderer );
            
            timeSeriesRenderer = (LineAndShapeRenderer) timeSeriesRenderer.clone();
            timeSeriesRenderer.setBaseStroke( new BasicStroke(0.6f) );
            xyPlot.setRenderer( RadonChartDataIndex.RADON_AC_MOVING_AVERAGE.ordinal(), timeSeriesRenderer );
            
            timeSeriesRenderer = (LineAndShapeRenderer) timeSeriesRenderer.clone();
            timeSeriesRenderer.setBaseStroke( LineStroke.DASHED_DOTTED );
            // The secondary quantities each get their own dash pattern: dash-dot for high voltage,
            // dash-triple-dot for absolute humidity, dashed for relative humidity and dotted for
            // temperature.
            xyPlot.setRenderer( RadonChartDataIndex.HIGH_VOLTAGE.ordinal(), timeSeriesRenderer );
            
            timeSeriesRenderer = (LineAndShapeRenderer) timeSeriesRenderer.clone();
            timeSeriesRenderer.setBaseStroke( LineStroke.DASHED_TRIPLE_DOTTED );
            xyPlot.setRenderer( RadonChartDataIndex.ABSOLUTE_HUMIDITY.ordinal(), timeSeriesRenderer );
            
            timeSeriesRenderer = (LineAndShapeRenderer) timeSeriesRenderer.clone();
            timeSeriesRenderer.setBaseStroke( LineStroke.DASHED );
            xyPlot.setRenderer( RadonChartDataIndex.RELATIVE_HUMIDITY.ordinal(), timeSeriesRenderer );
            
            timeSeriesRenderer = (LineAndShapeRenderer) timeSeriesRenderer.clone();
            timeSeriesRenderer.setBaseStroke( LineStroke.DOTTED );
            xyPlot.setRenderer( RadonChartDataIndex.TEMPERATURE.ordinal(), timeSeriesRenderer );
        } catch (CloneNotSupportedException exception) {}
    }
    
    /**
     * Removes all charts on radon, temperature and humidity tabs and puts new ones.
     */
    void initializeCharts() {
        // Same swap as for the radon tab: the first call removes the placeholder, later calls
        // remove the previous temperature chart panel.
        if ( temperatureChart != null ) {
            temperaturePanel.remove(temperatureChart.getPanel());
        }
        else {
            temperaturePanel.remove(temperatureLoadDataLabel);
        }
        // The anonymous subclass hooks a plot listener that keeps the temperature status bar's
        // date range label in sync with the chart.
        temperatureChart = new TimeSeriesChart("Temperature", "°C", temperaturePanel) {
            {
                getPlot().addChangeListener(new PlotChangeListener() {
                    @Override
                    public void plotChanged(PlotChangeEvent event) {
                        updateDateRangeLabel(temperatureChart, temperatureStatusBar.getDateRangeLabel());
                    }
                });
            }
        };
        
        if ( humidityChart != null ) {
            humidityPanel.remove(humidityChart.getPanel());
        }
        else {
            humidityPanel.remove(humidityLoadDataLabel);
        }
        // Same construction for humidity, with its own status bar label and a percent axis.
        humidityChart = new TimeSeriesChart("Humidity", "%", humidityPanel) {
            {
                getPlot().addChangeListener(new PlotChangeListener() {
                    @Override
                    public void plotChanged(PlotChangeEvent event) {
                        updateDateRangeLabel(humidityChart, humidityStatusBar.getDateRangeLabel());
                    }
                });
            }
        };
        
        // The radon chart is rebuilt last because its tooltip generator reads the datasets of the
        // temperature and humidity charts created just above.
        initializeRadonChart();
        
        // Cached sum charts were bound to the previous data; clearing the cache makes
        // createOrGetSummationChart build new charts for the next Sum tab.
        for ( int i = 0; i < summationCharts.length; i++ ) {
            summationCharts[i] = null;
        }
        
        // New lists for the probe window charts; getAllInternalFrameCharts and getAllCharts read
        // them, and they are null until the first load, which is why callers check data.isEmpty()
        // before using them.
        radonInternalFrameCharts = new ArrayList<>();
        temperatureInternalFrameCharts = new ArrayList<>();
        humidityInternalFrameCharts = new ArrayList<>();
        
        // All probe frames are removed together with their charts; fillCharts adds frames for the
        // probes being loaded.
        probesDesktopPane.removeAll();
        // Clearing data here is what makes a load with add=false replace every probe instead of
        // appending to them.
        data.clear();
        
        // Routes Dataset rename notifications to changeProbeName, which updates every chart and
        // window showing that probe.
        data.addProbeNameChangeListener(new ProbeNameChangeListener() {
            @Override
            public void probeNameChanged( String previousName, String newName ) {
                changeProbeName(previousName, newName);
            }
        });
    }
    
    /**
     * Shows a multi-select open dialog in the last used directory and returns the chosen files
     * that have an accepted extension. It returns null on cancel, which the fill methods treat as
     * nothing to do. The filter only guides the dialog, since JFileChooser also offers an
     * accept-all filter by default, so extensions are checked again below.
     */
    ArrayList<File> getRadonFilesFromChooser() {
        JFileChooser fileChooser = new JFileChooser( new File(configuration.getLastDirectory()) ) {
            {
                setMultiSelectionEnabled(true);
                setFileFilter( new FileNameExtensionFilter("Text files", "txt", "tab", "csv", "upf2", "xlsx") );
            }
        };
        if ( fileChooser.showOpenDialog(RadonViewGraphicalUserInterface.this) != JFileChooser.APPROVE_OPTION ) {
            return null;
        }
        // The directory is remembered for the next dialog even if none of the chosen files turns
        // out to be usable.
        configuration.setLastDirectory( fileChooser.getCurrentDirectory().getAbsolutePath() );
        
        // At most one error dialog per selection: choosing a.pdf, b.doc and c.txt shows a single
        // message and returns [c.txt].
        boolean wrongFileMessageShowed = false;
        ArrayList<File> currentFiles = new ArrayList<>();
        for ( File file : fileChooser.getSelectedFiles() ) {
            // Lower-casing the path makes DATA.CSV pass exactly like data.csv.
            String path = file.getAbsolutePath().toLowerCase();
            if (!path.endsWith(".txt") && !path.endsWith(".tab") && !path.endsWith(".csv") && !path.endsWith(".upf2")
                    && !path.endsWith(".xlsx")) {
                if (!wrongFileMessageShowed) {
                    showErrorMessage("Wrong file", "Can't open files with extension other than txt, tab, csv, upf2, or xlsx.");
                    wrongFileMessageShowed = true;
                }
            } else {
                currentFiles.add(file);
            }
        }
        // The list may be empty when every file was rejected; fillCharts then reports 'No valid
        // files' and leaves the current charts alone.
        return currentFiles;
    }
    
    /**
     * Opens a stream for each file and names its probe after the file name without the last
     * extension, then passes both arrays to fillCharts.
     */
    void fillChartsFromFiles( ArrayList<File> files, RadonParser parser, boolean add ) {
        if ( files == null ) {
            return;
        }
        String[] names = new String[files.size()];
        InputStream[] inputStreams = new InputStream[files.size()];
        
        int index = 0;
        for ( File file : files ) {
            try {
                inputStreams[index] = new FileInputStream(file);
                // The index advances only after both the stream and the name are stored, so a
                // missing file leaves no gap: for a, missing b and c, copyOf trims both arrays to
                // [a, c]. A dot is always present because the chooser only passes accepted
                // extensions, so 'cellar.old.txt' gives the name 'cellar.old'.
                names[index++] = file.getName().substring( 0, file.getName().lastIndexOf('.') );
            } catch (FileNotFoundException exception) {
                Logger.getLogger( this.getClass().getName() ).log(Level.DEBUG, null, exception);
                showErrorMessage("File not found", "File \"" + file.getName() + "\" was not found.");
            }
        }
        // A null files argument, meaning the chooser was cancelled, already returned above; here
        // the arrays are cut to the number of opened files.
        fillCharts(Arrays.copyOf(names, index), Arrays.copyOf(inputStreams, index), parser, add);
    }
    
    /**
     * Parses the given input streams and fills the charts with the parsed records.
     * @param names the probe names
     * @param inputStreams the streams with the probes' data
     * @param parser the parser of the data format
     * @param add whether to add the data to the already loaded ones
     */
    void fillCharts( String[] names, InputStream[] inputStreams, RadonParser parser, boolean add ) {
        // Parses every stream with the given parser into a Records named after its probe; each
        // failure shows its own message and only that probe is skipped.
        if ( names == null ) {
            return;
        }
        
        // Adding to an empty dataset is treated as a fresh load, so the charts get initialized
        // instead of being appended to.
        if ( add && data.isEmpty() ) {
            add = false;
        }
        
        List<Records> datasets = new ArrayList<>();
        
        for ( int index = 0; index < names.length; index++ ) {
            try {
                // A parse problem in one stream is reported with the probe name and the loop moves
                // on, so the other files still load.
                datasets.add( new Records( names[index], parser.getDataRows(inputStreams[index]) ) );
            } catch (UnsupportedEncodingException exception) {
                Logger.getLogger( this.getClass().getName() ).log(Level.DEBUG, null, exception);
                showErrorMessage("Unsupported encoding", "The data for \"" + names[index] + "\" are in unsupported encoding.");
            } catch (IOException exception) {
                Logger.getLogger( this.getClass().getName() ).log(Level.DEBUG, null, exception);
                showErrorMessage("Problem with file", "Problem while reading data for \"" + names[index] + "\".");
            } catch (ParseException exception) {
                Logger.getLogger( this.getClass().getName() ).log(Level.DEBUG, null, exception);
                showErrorMessage("Wrong date format", "Problem while reading dates from \"" + names[index] + "\".");
            } catch (NoSuchElementException exception) {
                Logger.getLogger( this.getClass().getName() ).log(Level.DEBUG, null, exception);
                showErrorMessage("Wrong format", "The data for \"" + names[index] + "\" are in wrong format.");
            }
        }
        // When every input failed, nothing is shown or changed; the previously loaded charts stay
        // as they were.
        if ( datasets.isEmpty() ) {
            showErrorMessage("No valid files", "No valid files loaded.");
            return;
        }
        fillCharts(datasets, add);
    }
    
    /**
     * Public entry for file data and device data. With add=false all charts and interface state
     * are rebuilt and the records replace the old ones; with add=true they are appended and only
     * the nonlinear regression tab is closed. For each probe it fills every radon chart dataset,
     * the temperature and humidity tabs and the probe windows.
     */
    public void fillCharts( List<Records> records, boolean add ) {
        if ( records == null ) {
            return;
        }

        if ( add && data.isEmpty() ) {
            add = false;
        }
        
        if (!add) {
            initializeCharts();
            initializeUserInterface();
        } else if ( radonTabbedPane.indexOfComponent(nonlinearRegressionPanel) != -1 ) {
            radonTabbedPane.remove(nonlinearRegressionPanel);
        }
        
        // The records are stored before any series is added, because addSeries on the radon
        // dataset fires change events and the optional tabs' listeners rebuild from
        // data.getRecords(); at that point they must already see the new probes.
        data.addRecords(records);
        boolean radonARecordsEmpty = true;
        boolean radonACRecordsEmpty = true;
        
        // For each probe, six series are built from its rows, and all of them are keyed by the
        // probe name.
        for ( Records probeRecords : records ) {
            TimeSeries radonATimeSeries = new TimeSeries( probeRecords.getName() );
            TimeSeries radonACTimeSeries = new TimeSeries( probeRecords.getName() );
            TimeSeries temperatureTimeSeries = new TimeSeries( probeRecords.getName() );
            TimeSeries humidityTimeSeries = new TimeSeries( probeRecords.getName() );
            TimeSeries highVoltageTimeSeries = new TimeSeries( probeRecords.getName() );
            TimeSeries absoluteHumidityTimeSeries = new TimeSeries( probeRecords.getName() );
            
            for ( Record row : probeRecords.getRecords() ) {
                // Rows without a radon A value or without an A+C value are left out of that
                // series, so a radon series can be shorter than the temperature series or stay
                // empty.
                if ( row.getRadon() != null ) {
                    radonATimeSeries.addOrUpdate( new Second( row.getTime() ), row.getRadon() );
                }
                if ( row.getRadonAC() != null ) {
                    radonACTimeSeries.addOrUpdate( new Second( row.getTime() ), row.getRadonAC() );
                }
                // Temperature, humidity and high voltage are added for every row; addOrUpdate
                // keeps one value per second, so a second row with the same timestamp replaces the
                // first.
                temperatureTimeSeries.addOrUpdate( new Second( row.getTime() ), row.getTemperature() );
                humidityTimeSeries.addOrUpdate( new Second( row.getTime() ), row.getHumidity() );
                highVoltageTimeSeries.addOrUpdate( new Second( row.getTime() ), row.getHighVoltage() );
                
                // temperature in °C, relative humidity in %, absolute humidity in g/m³
                double absoluteHumidity = 216.7 * ( ( row.getHumidity() / 100.0 * 6.112 *
                        ( Math.exp( ( 17.62 * row.getTemperature() ) / ( 243.12 + row.getTemperature() ) ) ) ) / ( 273.15 + row.getTemperature() ) );
                // With 20 °C and 50 %, the exponent is 17.62·20/263.12 ≈ 1.339, e^1.339 ≈ 3.816,
                // and 0.5·6.112·3.816 ≈ 11.66, so absoluteHumidity ≈ 216.7·11.66/293.15 ≈ 8.62
                // g/m³.
                absoluteHumidityTimeSeries.addOrUpdate( new Second( row.getTime() ), absoluteHumidity );
            }
            // These flags record whether any probe in this load had radon A or radon A+C values;
            // they decide whether the check boxes are enabled below.
            if ( radonATimeSeries.getItemCount() > 0 ) {
                radonARecordsEmpty = false;
            }
            if ( radonACTimeSeries.getItemCount() > 0 ) {
                radonACRecordsEmpty = false;
            }
            // add time series to the chart of all values from all probes and create new chart for every time series (for every probe)
            radonChart.getDataset(RadonChartDataIndex.METADATA.ordinal()).addSeries( new TimeSeries( probeRecords.getName() ) );
            radonChart.getDataset(RadonChartDataIndex.RADON_A.ordinal()).addSeries( radonATimeSeries );
            // With one-second periods, 86400 periods make a 24-hour window; a skip of 0 means no
            // leading periods are dropped before averaging starts.
            radonChart.getDataset(RadonChartDataIndex.RADON_A_MOVING_AVERAGE.ordinal()).addSeries(
                    MovingAverage.createMovingAverage( radonATimeSeries, probeRecords.getName(), 86400, 0 ) );
            radonChart.getDataset(RadonChartDataIndex.RADON_AC.ordinal()).addSeries( radonACTimeSeries );
            radonChart.getDataset(RadonChartDataIndex.RADON_AC_MOVING_AVERAGE.ordinal()).addSeries(
                    MovingAverage.createMovingAverage( radonACTimeSeries, probeRecords.getName(), 86400, 0 ) );
            radonChart.getDataset(RadonChartDataIndex.TEMPERATURE.ordinal()).addSeries( temperatureTimeSeries );
            radonChart.getDataset(RadonChartDataIndex.RELATIVE_HUMIDITY.ordinal()).addSeries( humidityTimeSeries );
            radonChart.getDataset(RadonChartDataIndex.ABSOLUTE_HUMIDITY.ordinal()).addSeries( absoluteHumidityTimeSeries );
            radonChart.getDataset(RadonChartDataIndex.HIGH_VOLTAGE.ordinal()).addSeries( highVoltageTimeSeries );
            
            // The same temperature and humidity series objects are placed on the radon chart and
            // on their own tabs, so both charts draw the same data.
            temperatureChart.getDataset().addSeries(temperatureTimeSeries);
            humidityChart.getDataset().addSeries(humidityTimeSeries);
            
            // create probe windows
            if ( radonATimeSeries.getItemCount() > 0 ) {
                // The icon name 'radon' gives both radon windows the same icon; the temperature
                // and humidity windows use an icon file named after their type.
                radonInternalFrameCharts.add( createInternalFrameChart( "radon A", "Bq / m³", radonATimeSeries, "radon" ) );
            }
            if ( radonACTimeSeries.getItemCount() > 0 ) {
                radonInternalFrameCharts.add( createInternalFrameChart( "radon A+C", "Bq / m³", radonACTimeSeries, "radon" ) );
            }
            temperatureInternalFrameCharts.add( createInternalFrameChart( "temperature", "°C", temperatureTimeSeries ) );
            humidityInternalFrameCharts.add( createInternalFrameChart( "humidity", "%", humidityTimeSeries ) );
        }
        // A radon check box is enabled and selected only the first time data of that kind appear;
        // if it is already enabled, as when more data are added, the user's current selection is
        // kept.
        if ( !radonARecordsEmpty && !radonStatusBar.getRadonACheckBox().isEnabled() ) {
            radonStatusBar.getRadonACheckBox().setSelected(true);
            radonStatusBar.getRadonACheckBox().setEnabled(true);
        }
        if ( !radonACRecordsEmpty && !radonStatusBar.getRadonACCheckBox().isEnabled() ) {
            radonStatusBar.getRadonACCheckBox().setSelected(true);
            radonStatusBar.getRadonACCheckBox().setEnabled(true);
        }
        // The radon status bar redraws the charts once all probes have been added.
        radonStatusBar.redrawCharts();
        // New probe windows are placed by the desktop manager's alignment.
        alignInternalFrames();
    }
    
    /**
     * Overloads fill in dataset index 0 and no key suffix.
     */
    private DefaultTableModel getDefaultStatisticsModel( TimeSeriesPlot xyPlot, int roundingScale ) {
        return getDefaultStatisticsModel( xyPlot, 0, roundingScale );
    }
    private DefaultTableModel getDefaultStatisticsModel( TimeSeriesPlot xyPlot, int datasetIndex, int roundingScale ) {
        return getDefaultStatisticsModel( xyPlot, datasetIndex, roundingScale, null );
    }
    /**
     * Builds one table row per series of the chosen dataset, using only the points inside the
     * plot's current domain range: minimum and maximum as they are, and mean and standard
     * deviation rounded to roundingScale decimals. Series with no points in that range get no row.
     */
    private DefaultTableModel getDefaultStatisticsModel( TimeSeriesPlot xyPlot, int datasetIndex, int roundingScale, String keySuffix ) {
        DefaultTableModel statisticsTableModel = new DefaultTableModel() {
            {
                setColumnIdentifiers( new String[] { 
                    "Probe", "Minimum", "Maximum", "Arithmetic mean", "Standard deviation" } );
            } };
        // The range comes from the domain axis, which is the span currently displayed on the
        // chart.
        DateRange range = new DateRange( xyPlot.getDomainAxis().getRange() );
        TimeSeriesCollection dataset = ((TimeSeriesCollection) xyPlot.getDataset(datasetIndex));
        for (Object seriesObject : dataset.getSeries()) {
            TimeSeries series = (TimeSeries) seriesObject;
            try {
                DescriptiveStatistics statistics = new DescriptiveStatistics();
                // createCopy keeps the items from the first to the last second of the range, both
                // ends included; a series lying wholly outside the range gives an empty copy,
                // which the length check below skips.
                TimeSeries selectedSeries = series.createCopy( new Second( range.getLowerDate() ), new Second( range.getUpperDate() ) );
                for (Object dataItem : selectedSeries.getItems()) {
                    statistics.addValue( ((TimeSeriesDataItem) dataItem).getValue().doubleValue() );
                }
                // A series with no values would only produce NaN statistics, so it is left out of
                // the table.
                if ( statistics.getValues().length == 0 ) {
                    continue;
                }
                String key = (String) series.getKey();
                // The suffix keeps rows apart when A and A+C tables are merged: probe P1 yields
                // 'P1 (A)' and 'P1 (A+C)'.
                if ( keySuffix != null ) {
                    key += " (" + keySuffix + ')';
                }
                NumberFormat numberFormat = configuration.getNumberFormat();
                // Minimum and maximum are formatted as they are, while mean and deviation are
                // rounded first: with roundingScale 1, a mean of 12.345 becomes 12.3 before
                // formatting.
                statisticsTableModel.addRow( new Object[] {
                    key, numberFormat.format( statistics.getMin() ), numberFormat.format( statistics.getMax() ),
                    numberFormat.format( Precision.round( statistics.getMean(), roundingScale ) ),
                    numberFormat.format( Precision.round( statistics.getStandardDeviation(), roundingScale ) )
                } );
            } catch (CloneNotSupportedException exception) {
                // createCopy declares CloneNotSupportedException; if it is thrown, that series is
                // logged and left out while the others are still processed.
                Logger.getLogger( this.getClass().getName() ).log(Level.SEVERE, null, exception);
            }
        }
        return statisticsTableModel;
    }
    
    /**
     * Merges the statistics for radon A and radon A+C into one table, each included only while its
     * status bar check box is selected, and shows them for the radon chart's selection.
     */
    public void showRadonStatistics() {
        if ( data.isEmpty() ) {
            showNoDataLoadedErrorMessage();
            return;
        }
        TimeSeriesChart chart = getRadonChart();
        TimeSeriesPlot plot = chart.getXYPlot();
        // Radon values are rounded to whole numbers, while the sum charts pass 1 decimal.
        int roundingScale = 0;
        
        DefaultTableModel statisticsTableModel = new DefaultTableModel() {
            {
                setColumnIdentifiers( new String[] { 
                    "Probe", "Minimum", "Maximum", "Arithmetic mean", "Standard deviation" } );
            } };
        if ( radonStatusBar.getRadonACheckBox().isSelected() ) {
            DefaultTableModel tableModelRadon = getDefaultStatisticsModel(
                plot, RadonChartDataIndex.RADON_A.ordinal(), roundingScale, "A" );
            // getDataVector holds one Vector per row; each row is copied as an array into the
            // combined model.
            for ( Object vector : tableModelRadon.getDataVector() ) {
                statisticsTableModel.addRow( ((Vector) vector).toArray() );
            }
        }
        if ( radonStatusBar.getRadonACCheckBox().isSelected() ) {
            DefaultTableModel tableModelRadonAC = getDefaultStatisticsModel(
                plot, RadonChartDataIndex.RADON_AC.ordinal(), roundingScale, "A+C" );
            for ( Object vector : tableModelRadonAC.getDataVector() ) {
                statisticsTableModel.addRow( ((Vector) vector).toArray() );
            }
        }
        // With neither box selected, the dialog still opens, showing an empty table.
        showStatistics(chart, roundingScale, statisticsTableModel);
    }
    
    /**
     * Shows statistics of the current selected chart area.
     * @param chart the chart from which the selected area will be used
     * @param roundingScale the number of digits after the decimal point
     */
    public void showStatistics( TimeSeriesChart chart, int roundingScale ) {
        // Passing null makes showStatistics compute the default table for the chart's first
        // dataset.
        showStatistics(chart, roundingScale, null);
    }
    /**
     * Shows a modal dialog with the statistics table for the chart's selected range and an Export
     * to CSV button. Without loaded data or without a selection it shows an error instead. When
     * tableModel is null, the default model is computed from the chart's first dataset.
     */
    public void showStatistics( TimeSeriesChart chart, int roundingScale, DefaultTableModel tableModel ) {
        if ( data.isEmpty() ) {
            showNoDataLoadedErrorMessage();
            return;
        }
        // Without a selection no table is built and only the error message is shown.
        DateRange dateRange = chart.getSelectedDateRange();
        if ( dateRange == null ) {
            showErrorMessage("Empty selection", "Data selection is empty.");
            return;
        }
        
        if ( tableModel == null ) {
            // Callers that merge tables, such as showRadonStatistics, pass their own model;
            // otherwise the first dataset of the chart is summarised here.
            tableModel = getDefaultStatisticsModel(chart.getXYPlot(), roundingScale);
        }
        final JTable statisticsTable = new JTable(tableModel) {
            {
                // Columns 3 and 4 are the mean and standard deviation, widened because their
                // headers are the longest.
                getColumnModel().getColumn(3).setPreferredWidth(115);
                getColumnModel().getColumn(4).setPreferredWidth(115);
            } };
        JScrollPane statisticsScrollPane = new JScrollPane( statisticsTable ) {
            {
                setPreferredSize( new Dimension(550, 300) );
            } };
        // create options dialog for the scroll pane
        JButton exportToCSVButton = new JButton("Export to CSV");
        // The export writes the table as it is displayed, through JTableConverter with the
        // configured number format, and remembers the chosen directory for the next chooser.
        exportToCSVButton.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent event ) {
                JFileChooser fileChooser = new JFileChooser( new File(configuration.getLastDirectory()) ) {
                    {
                        setFileFilter( new FileNameExtensionFilter("CSV files", "csv") );
                        setSelectedFile( new File("statistics.csv") );
                    } };
                if ( fileChooser.showSaveDialog(RadonViewGraphicalUserInterface.this) != JFileChooser.APPROVE_OPTION ) {
                    return;
                }
                configuration.setLastDirectory( fileChooser.getCurrentDirectory().getAbsolutePath() );
                try {
                    JTableConverter.toCSV( statisticsTable, fileChooser.getSelectedFile(), configuration.getNumberFormat() );
                    showMessage("Export to CSV", "Data successfully exported!");
                } catch (IOException exception) {
                    Logger.getLogger( this.getClass().getName() ).log(Level.SEVERE, null, exception);
                    showErrorMessage("Problem with file", "Data could not be exported.");
                }
            }
        } );
        // A button placed among the options does not close the dialog when pressed, so the user
        // can export and keep viewing the table; 'OK' at index 1 is the default.
        Object[] options = { exportToCSVButton, "OK" };
        JOptionPane.showOptionDialog( this, statisticsScrollPane, chart.getChart().getTitle().getText() +
                " Statistics (" + getDateRangeText(chart) + ')', JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[1] );
    }
    
    /**
     * Lets the desktop manager lay out all probe windows; called after every load and from the
     * Align menu item.
     */
    void alignInternalFrames() {
        ImprovedDesktopManager.alignInternalFrames(probesDesktopPane);
    }
    
    /**
     * Returns the probe window charts followed by the three main charts; charts on optional tabs
     * are not included, so the spline toggle does not reach them.
     */
    ArrayList<JFreeChart> getAllCharts() {
        ArrayList<JFreeChart> charts = new ArrayList<>();
        for ( JFreeChart chart : getAllInternalFrameCharts() ) {
            charts.add(chart);
        }
        charts.addAll( Arrays.asList( new JFreeChart[] { radonChart.getChart(), temperatureChart.getChart(), humidityChart.getChart() } ) );
        return charts;
    }
    
    /**
     * Builds a new list on every call from the three probe window lists; callers check
     * data.isEmpty() first because the lists are only created by the first load.
     */
    ArrayList<JFreeChart> getAllInternalFrameCharts() {
        return new ArrayList<JFreeChart>() {
            {  
                addAll(radonInternalFrameCharts);
                addAll(temperatureInternalFrameCharts);
                addAll(humidityInternalFrameCharts);
            }
        };
    }
    
    /**
     * Probe windows for temperature and humidity use their type as the icon name.
     */
    JFreeChart createInternalFrameChart(String type, String valueAxisLabel, TimeSeries timeSeries) {
        return createInternalFrameChart(type, valueAxisLabel, timeSeries, null);
    }
    
    /**
     * Builds a probe window: a time series chart of a clone of the series inside a ChartPanel with
     * mouse wheel zoom, placed in an internal frame that is resizable, maximizable and iconifiable
     * but not closable. The frame is added to the desktop pane and the chart is returned so the
     * caller can track it.
     */
    JFreeChart createInternalFrameChart(String type, String valueAxisLabel, TimeSeries timeSeries, String iconFileName) {
        TimeSeriesCollection dataset = null;
        try {
            // The window gets its own copy of the series, so its chart does not share the series
            // object with the main charts; changeProbeName therefore renames it separately.
            dataset = new TimeSeriesCollection( ((TimeSeries) timeSeries.clone()) );
        } catch (CloneNotSupportedException exception) {}
        // The title is the probe name plus the type with a capital first letter: type 'radon A+C'
        // for probe P1 gives 'P1 Radon A+C'.
        JFreeChart probeChart = createTimeSeriesChart(
            (String) timeSeries.getKey() + ' ' + type.substring(0, 1).toUpperCase() + type.substring(1),
            valueAxisLabel, dataset );
        // The single series is already named in the title, so no legend is shown.
        probeChart.removeLegend();
        
        final ChartPanel roomChartPanel = new ChartPanel( probeChart ) {
            {
                setMouseWheelEnabled(true);
            }
        };
        final JInternalFrame frame = new JInternalFrame((String) timeSeries.getKey(), true, false, true, true) {
            {
                setBorder( BorderFactory.createEtchedBorder() );
                // The frame is not closable, and HIDE_ON_CLOSE keeps it alive if a close is
                // requested anyway.
                setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
                // The icon file is iconFileName when given, otherwise the type: 'temperature'
                // loads temperature.png from the icons folder.
                setFrameIcon( new ImageIcon(getClass().getResource("/cz/pellero/images/icons/" + (iconFileName == null ? type : iconFileName) + ".png")) );
                getDesktopIcon().setPreferredSize(new Dimension(150, 25));
                add(roomChartPanel);

                setVisible(true);
            }
        };
        // Frames go straight onto the desktop pane; alignInternalFrames positions them once the
        // load is complete.
        probesDesktopPane.add(frame);
        return probeChart;
    }
    
    /**
     * Creates a JFreeChart time series chart with a 'Time' axis, legend and tooltips but no URLs,
     * then applies the shared visual style of TimeSeriesChart.
     */
    JFreeChart createTimeSeriesChart( String title, String valueAxisLabel, TimeSeriesCollection dataset ) {
        JFreeChart chart = ChartFactory.createTimeSeriesChart(
            title, "Time", valueAxisLabel,
            dataset, true, true, false);
        TimeSeriesChart.setVisualStyle( chart.getPlot() );
        return chart;
    }
    
    /**
     * Shows or hides data point shapes on the three main charts according to the Show points menu
     * item; probe windows are not touched.
     */
    void setChartsShapes() {
        for ( TimeSeriesChart chart : new TimeSeriesChart[] { temperatureChart, humidityChart, radonChart } ) {
            chart.showShapes( toggleShapesMenuItem.isSelected() );
        }
    }
    
    public void showErrorMessage(String title, String message) {
        showErrorMessage(this, title, message);
    }
    
    /**
     * Static variants let helper classes show dialogs over any parent component, not only this
     * window.
     */
    public static void showErrorMessage(Component parent, String title, String message) {
        JOptionPane.showMessageDialog( parent, message, title, JOptionPane.ERROR_MESSAGE );
    }
    
    public void showMessage(String title, String message) {
        showMessage(this, title, message);
    }
    
    public static void showMessage(Component parent, String title, String message) {
        JOptionPane.showMessageDialog( parent, message, title, JOptionPane.PLAIN_MESSAGE );
    }
    
    /**
     * Shared message for handlers that require loaded data.
     */
    public void showNoDataLoadedErrorMessage() {
        showErrorMessage("No data", "No data loaded!");
    }
    
    /**
     * Returns 0 for OK, 1 for Cancel and JOptionPane.CLOSED_OPTION (-1) when the dialog is closed;
     * callers treat -1 and 1 as abort.
     */
    public int showOKCancelDialog( String title, Object message ) {
        Object[] options = {"OK", "Cancel"};
        return JOptionPane.showOptionDialog( this, message, title, JOptionPane.YES_NO_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE, null, options, options[0] );
    }
    
    /**
     * The only option is Cancel (0); -1 comes back when the dialog is closed, including when
     * closeDialog disposes it from a timer, which the device loaders tell apart with a flag.
     */
    public int showCancelDialog( String title, Object message ) {
        Object[] options = {"Cancel"};
        return JOptionPane.showOptionDialog( this, message, title, JOptionPane.YES_NO_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE, null, options, options[0] );
    }
    
    /**
     * Disposes the first open JDialog whose content pane holds only a JOptionPane, the shape of
     * dialogs created by JOptionPane. Timers use it to end the modal Cancel dialog so that the
     * blocked showCancelDialog call returns; when several such dialogs are open, the order of
     * Window.getWindows decides which one is closed.
     */
    public void closeDialog() {
        Window[] windows = Window.getWindows();
        for ( Window window : windows ) {
            if (window instanceof JDialog) {
                JDialog dialog = (JDialog) window;
                if ( dialog.getContentPane().getComponentCount() == 1 &&
                        dialog.getContentPane().getComponent(0) instanceof JOptionPane) {
                    dialog.dispose();
                    return;
                }
            }
        }
    }
    
    /**
     * Creates and lays out the tabs and the menu of the main window.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        radonTabbedPane = new JTabbedPane();
        radonPanel = new JPanel();
        temperaturePanel = new JPanel();
        humidityPanel = new JPanel();
        probesDesktopPane = new JDesktopPane();
        mainMenuBar = new JMenuBar();
        dataMenu = new JMenu();
        loadFromFileMenuItem = new JMenuItem();
        addFromFileMenuItem = new JMenuItem();
        alphaGUARDMenu = new JMenu();
        loadFromAlphaGUARDFileMenuItem = new JMenuItem();
        addFromAlphaGUARDFileMenuItem = new JMenuItem();
        radim3AMenu = new JMenu();
        loadFromRadim3AFileMenuItem = new JMenuItem();
        addFromRadim3AFileMenuItem = new JMenuItem();
        saveToFileMenuItem = new JMenuItem();
        changeProbeNamesMenuItem = new JMenuItem();
        dataMenuSeparator = new JPopupMenu.Separator();
        exitMenuItem = new JMenuItem();
        chartsMenu = new JMenu();
        toggleShapesMenuItem = new JCheckBoxMenuItem();
        toggleSplineInterpolationMenuItem = new JCheckBoxMenuItem();
        chartsRadonSubMenu = new JMenu();
        chartsRadonShowAllProbesMenuItem = new JMenuItem();
        chartsRadonHideAllProbesMenuItem = new JMenuItem();
        probeWindowsSubMenu = new JMenu();
        resetRangesMenuItem = new JMenuItem();
        setDomainRangeMenuItem = new JMenuItem();
        alignProbeInternalFramesMenuItem = new JMenuItem();
        reportsMenu = new JMenu();
        workplaceMenuItem = new JMenuItem();
        toolsMenu = new JMenu();
        spectraSubMenu = new JMenu();
        loadSpectrumFromFileMenuItem = new JMenuItem();
        loadSpectrumFromTERAMenuItem = new JMenuItem();
        loadFromTERAMenuItem = new JMenuItem();
        showTERASignalStrengthMenuItem = new JMenuItem();
        nonlinearRegressionMenuItem = new JMenuItem();
        showChartMenu = new JMenu();
        showSummationMenu = new JMenu();
        showAllSummationsMenuItem = new JMenuItem();
        showSummation1MenuItem = new JMenuItem();
        showSummation2MenuItem = new JMenuItem();
        showSummation3MenuItem = new JMenuItem();
        showSummation4MenuItem = new JMenuItem();
        showSummationOfSummationsMenuItem = new JMenuItem();
        showHighVoltageMenuItem = new JMenuItem();
        showAbsoluteHumidityMenuItem = new JMenuItem();
        showMovingAverageMenuItem = new JMenuItem();
        aboutRadonViewMenu = new JMenu();

        // Closing the main window ends the application.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setTitle("RadonView");
        // pack at the end of this method sizes the frame to this preferred size.
        setPreferredSize(new Dimension(1150, 675));

        radonPanel.setLayout(new BorderLayout());
        // The fixed tabs come first in this order: Radon, Temperature, Humidity, Probes; optional
        // tabs are appended after them and can be closed.
        radonTabbedPane.addTab("Radon", radonPanel);

        temperaturePanel.setLayout(new BorderLayout());
        radonTabbedPane.addTab("Temperature", temperaturePanel);

        humidityPanel.setLayout(new BorderLayout());
        radonTabbedPane.addTab("Humidity", humidityPanel);

        // A GroupLayout with only flexible gaps gives the desktop pane a preferred size of 1019 by
        // 527 that can grow without limit; the internal frames themselves are positioned by the
        // desktop manager.
        GroupLayout probesDesktopPaneLayout = new GroupLayout(probesDesktopPane);
        probesDesktopPane.setLayout(probesDesktopPaneLayout);
        probesDesktopPaneLayout.setHorizontalGroup(
            probesDesktopPaneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 1019, Short.MAX_VALUE)
        );
        probesDesktopPaneLayout.setVerticalGroup(
            probesDesktopPaneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 527, Short.MAX_VALUE)
        );

        radonTabbedPane.addTab("Probes", probesDesktopPane);

        dataMenu.setText("Data");

        // Ctrl+O loads files with TERAParser and replaces the current data.
        loadFromFileMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
        loadFromFileMenuItem.setText("Load from file");
        loadFromFileMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                loadFromFileMenuItemActionPerformed(evt);
            }
        });
        dataMenu.add(loadFromFileMenuItem);

        addFromFileMenuItem.setText("Add from file");
        addFromFileMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addFromFileMenuItemActionPerformed(evt);
            }
        });
        dataMenu.add(addFromFileMenuItem);

        // The submenu holds the same load and add pair, but parsed with AlphaGuardParser.
        alphaGUARDMenu.setText("AlphaGUARD");

        loadFromAlphaGUARDFileMenuItem.setText("Load from file");
        loadFromAlphaGUARDFileMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                loadFromAlphaGUARDFileMenuItemActionPerformed(evt);
            }
        });
        alphaGUARDMenu.add(loadFromAlphaGUARDFileMenuItem);

        addFromAlphaGUARDFileMenuItem.setText("Add from file");
        addFromAlphaGUARDFileMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addFromAlphaGUARDFileMenuItemActionPerformed(evt);
            }
        });
        alphaGUARDMenu.add(addFromAlphaGUARDFileMenuItem);

        dataMenu.add(alphaGUARDMenu);

        // The same pair again, parsed with Radim3AParser.
        radim3AMenu.setText("Radim 3A");

        loadFromRadim3AFileMenuItem.setText("Load from file");
        loadFromRadim3AFileMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                loadFromRadim3AFileMenuItemActionPerformed(evt);
            }
        });
        radim3AMenu.add(loadFromRadim3AFileMenuItem);

        addFromRadim3AFileMenuItem.setText("Add from file");
        addFromRadim3AFileMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addFromRadim3AFileMenuItemActionPerformed(evt);
            }
        });
        radim3AMenu.add(addFromRadim3AFileMenuItem);

        dataMenu.add(radim3AMenu);

        saveToFileMenuItem.setText("Save to file");
        saveToFileMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                saveToFileMenuItemActionPerformed(evt);
            }
        });
        dataMenu.add(saveToFileMenuItem);

        changeProbeNamesMenuItem.setText("Change probe names");
        changeProbeNamesMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                changeProbeNamesMenuItemActionPerformed(evt);
            }
        });
        dataMenu.add(changeProbeNamesMenuItem);
        dataMenu.add(dataMenuSeparator);

        // Ctrl+Q runs the exit handler.
        exitMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_MASK));
        exitMenuItem.setText("Exit");
        exitMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                exitMenuItemActionPerformed(evt);
            }
        });
        dataMenu.add(exitMenuItem);

        mainMenuBar.add(dataMenu);

        // The Charts menu holds view settings that apply to every loaded chart: shapes, spline
        // lines, radon probe visibility and the probe window ranges.
        chartsMenu.setText("Charts");

        toggleShapesMenuItem.setText("Show points");
        toggleShapesMenuItem.setActionCommand("Show pointss");
        toggleShapesMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                toggleShapesMenuItemActionPerformed(evt);
            }
        });
        chartsMenu.add(toggleShapesMenuItem);

        toggleSplineInterpolationMenuItem.setText("Use spline interpolation");
        toggleSplineInterpolationMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                toggleSplineInterpolationMenuItemActionPerformed(evt);
            }
        });
        chartsMenu.add(toggleSplineInterpolationMenuItem);

        chartsRadonSubMenu.setText("Radon");

        chartsRadonShowAllProbesMenuItem.setText("Show all probes");
        chartsRadonShowAllProbesMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                chartsRadonShowAllProbesMenuItemActionPerformed(evt);
            }
        });
        chartsRadonSubMenu.add(chartsRadonShowAllProbesMenuItem);

        chartsRadonHideAllProbesMenuItem.setText("Hide all probes");
        chartsRadonHideAllProbesMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                chartsRadonHideAllProbesMenuItemActionPerformed(evt);
            }
        });
        chartsRadonSubMenu.add(chartsRadonHideAllProbesMenuItem);

        chartsMenu.add(chartsRadonSubMenu);

        probeWindowsSubMenu.setText("Probe windows");

        resetRangesMenuItem.setText("Reset domain/value ranges");
        resetRangesMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                resetRangesMenuItemActionPerformed(evt);
            }
        });
        probeWindowsSubMenu.add(resetRangesMenuItem);

        setDomainRangeMenuItem.setText("Set domain range");
        setDomainRangeMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                setDomainRangeMenuItemActionPerformed(evt);
            }
        });
        probeWindowsSubMenu.add(setDomainRangeMenuItem);

        alignProbeInternalFramesMenuItem.setText("Align");
        alignProbeInternalFramesMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                alignProbeInternalFramesMenuItemActionPerformed(evt);
            }
        });
        probeWindowsSubMenu.add(alignProbeInternalFramesMenuItem);

        chartsMenu.add(probeWindowsSubMenu);

        mainMenuBar.add(chartsMenu);

        reportsMenu.setText("Reports");

        workplaceMenuItem.setText("Workplace");
        workplaceMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                workplaceMenuItemActionPerformed(evt);
            }
        });
        reportsMenu.add(workplaceMenuItem);

        mainMenuBar.add(reportsMenu);

        // The Tools menu gathers the device functions and the optional analysis tabs.
        toolsMenu.setText("Tools");

        spectraSubMenu.setText("Spectra");

        loadSpectrumFromFileMenuItem.setText("Load from file");
        loadSpectrumFromFileMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                loadSpectrumFromFileMenuItemActionPerformed(evt);
            }
        });
        spectraSubMenu.add(loadSpectrumFromFileMenuItem);

        loadSpectrumFromTERAMenuItem.setText("Load from TERA");
        loadSpectrumFromTERAMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                loadSpectrumFromTERAMenuItemActionPerformed(evt);
            }
        });
        spectraSubMenu.add(loadSpectrumFromTERAMenuItem);

        toolsMenu.add(spectraSubMenu);

        loadFromTERAMenuItem.setText("Load data from TERA");
        loadFromTERAMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                loadFromTERAMenuItemActionPerformed(evt);
            }
        });
        toolsMenu.add(loadFromTERAMenuItem);

        showTERASignalStrengthMenuItem.setText("TERA signal strength");
        showTERASignalStrengthMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showTERASignalStrengthMenuItemActionPerformed(evt);
            }
        });
        toolsMenu.add(showTERASignalStrengthMenuItem);

        nonlinearRegressionMenuItem.setText("Nonlinear regression");
        nonlinearRegressionMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                nonlinearRegressionMenuItemActionPerformed(evt);
            }
        });
        toolsMenu.add(nonlinearRegressionMenuItem);

        showChartMenu.setText("Show chart");

        showSummationMenu.setText("Sum");

        showAllSummationsMenuItem.setText("All");
        showAllSummationsMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showAllSummationsMenuItemActionPerformed(evt);
            }
        });
        showSummationMenu.add(showAllSummationsMenuItem);

        showSummation1MenuItem.setText("1");
        showSummation1MenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showSummation1MenuItemActionPerformed(evt);
            }
        });
        showSummationMenu.add(showSummation1MenuItem);

        showSummation2MenuItem.setText("2");
        showSummation2MenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showSummation2MenuItemActionPerformed(evt);
            }
        });
        showSummationMenu.add(showSummation2MenuItem);

        showSummation3MenuItem.setText("3");
        showSummation3MenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showSummation3MenuItemActionPerformed(evt);
            }
        });
        showSummationMenu.add(showSummation3MenuItem);

        showSummation4MenuItem.setText("4");
        showSummation4MenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showSummation4MenuItemActionPerformed(evt);
            }
        });
        showSummationMenu.add(showSummation4MenuItem);

        showSummationOfSummationsMenuItem.setText("Sum of sums");
        showSummationOfSummationsMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showSummationOfSummationsMenuItemActionPerformed(evt);
            }
        });
        showSummationMenu.add(showSummationOfSummationsMenuItem);

        showChartMenu.add(showSummationMenu);

        showHighVoltageMenuItem.setText("High voltage");
        showHighVoltageMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showHighVoltageMenuItemActionPerformed(evt);
            }
        });
        showChartMenu.add(showHighVoltageMenuItem);

        showAbsoluteHumidityMenuItem.setText("Absolute humidity");
        showAbsoluteHumidityMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showAbsoluteHumidityMenuItemActionPerformed(evt);
            }
        });
        showChartMenu.add(showAbsoluteHumidityMenuItem);

        showMovingAverageMenuItem.setText("Radon moving average");
        showMovingAverageMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showMovingAverageMenuItemActionPerformed(evt);
            }
        });
        showChartMenu.add(showMovingAverageMenuItem);

        toolsMenu.add(showChartMenu);

        mainMenuBar.add(toolsMenu);

        // Horizontal glue pushes the About menu to the right end of the menu bar.
        mainMenuBar.add(Box.createHorizontalGlue());

        aboutRadonViewMenu.setForeground(new Color(80, 80, 80));
        aboutRadonViewMenu.setText("About RadonView");
        // The About menu has no items: it is styled as a flat label and opens its dialog through
        // the mouse click handler instead of a popup.
        aboutRadonViewMenu.setContentAreaFilled(false);
        aboutRadonViewMenu.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        aboutRadonViewMenu.setFocusPainted(true);
        aboutRadonViewMenu.setFocusable(false);
        aboutRadonViewMenu.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                aboutRadonViewMenuMouseClicked(evt);
            }
        });
        mainMenuBar.add(aboutRadonViewMenu);

        setJMenuBar(mainMenuBar);

        // The tabbed pane fills the whole content pane in both directions.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(radonTabbedPane)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(radonTabbedPane)
        );

        pack();
    }

    /**
     * Every handler that needs loaded data starts with the same data.isEmpty() check and shows the
     * no-data message.
     */
    private void alignProbeInternalFramesMenuItemActionPerformed(ActionEvent evt) {
        if ( data.isEmpty() ) {
            showNoDataLoadedErrorMessage();
            return;
        }
        alignInternalFrames();
    }

    /**
     * Without data the check box is reset, so it never stays ticked while there are no charts to
     * show points on.
     */
    private void toggleShapesMenuItemActionPerformed(ActionEvent evt) {
        if ( data.isEmpty() ) {
            toggleShapesMenuItem.setSelected(false);
            showNoDataLoadedErrorMessage();
            return;
        }
        setChartsShapes();
    }

    /**
     * Turns auto range back on for both axes of every probe window, undoing zoom and a range set
     * through Set domain range.
     */
    private void resetRangesMenuItemActionPerformed(ActionEvent evt) {
        if ( data.isEmpty() ) {
            showNoDataLoadedErrorMessage();
            return;
        }
        for ( JFreeChart probeChart : getAllInternalFrameCharts() ) {
            probeChart.getXYPlot().getDomainAxis().setAutoRange(true);
            probeChart.getXYPlot().getRangeAxis().setAutoRange(true);
        }
    }
    
    /**
     * Replaces the renderer of every chart from getAllCharts with a SplineRenderer or a
     * LineAndShapeRenderer, according to the menu item, keeping the tooltip generator, stroke and
     * per-series visibility of the old renderer. Afterwards the point shapes are set again: from
     * Show points on the main charts, and off on the probe windows.
     */
    private void toggleSplineInterpolationMenuItemActionPerformed(ActionEvent evt) {
        if ( data.isEmpty() ) {
            toggleSplineInterpolationMenuItem.setSelected(false);
            showNoDataLoadedErrorMessage();
            return;
        }
        XYLineAndShapeRenderer newRenderer;
        
        // A fresh renderer is made for each chart, so no renderer is shared between plots.
        for ( JFreeChart chart: getAllCharts() ) {
            if ( toggleSplineInterpolationMenuItem.isSelected() ) {
                newRenderer = new SplineRenderer();
            } else {
                newRenderer = new LineAndShapeRenderer();
            }
            XYPlot xyPlot = chart.getXYPlot();
            
            // As in initializeRadonChart, series strokes come from the base stroke copied over
            // below.
            newRenderer.setAutoPopulateSeriesStroke(false);
            newRenderer.setPlot(xyPlot);

            // a LinePlot has several renderers, other plots have only one
            if ( xyPlot instanceof LinePlot ) {
                LinePlot plot = (LinePlot) chart.getXYPlot();
                // For a LinePlot, newRenderer serves as a template: for each renderer index it
                // takes that renderer's tooltip generator, stroke and visibility, and a clone is
                // installed, so every dataset keeps its own look.
                for (int index : plot.getRendererIndexes()) {
                    XYLineAndShapeRenderer oldRenderer = (XYLineAndShapeRenderer) plot.getRenderer(index);
                    newRenderer.setBaseToolTipGenerator( oldRenderer.getBaseToolTipGenerator() );
                    newRenderer.setBaseStroke( oldRenderer.getBaseStroke() );
                    
                    // Visibility is copied for as many series as the plot's first dataset has.
                    for ( int i = 0; i < plot.getDataset().getSeriesCount(); i++ ) {
                        newRenderer.setSeriesVisible( i, oldRenderer.isSeriesVisible(i) );
                    }
                    try {
                        plot.setRenderer(index, (XYLineAndShapeRenderer) newRenderer.clone());
                    } catch (CloneNotSupportedException exception) {
                        Logger.getLogger(RadonViewGraphicalUserInterface.class.getName()).log(Level.SEVERE, null, exception);
                    }
                }
            } else {
                // Visibility is copied from the current renderer before it is replaced, so probes
                // hidden by the user stay hidden.
                for ( int i = 0; i < xyPlot.getDataset().getSeriesCount(); i++ ) {
                    newRenderer.setSeriesVisible( i, xyPlot.getRenderer().isSeriesVisible(i) );
                }
                xyPlot.setRenderer(newRenderer);
            }
            
            // The plot is styled again after the renderer swap.
            TimeSeriesChart.setVisualStyle( chart.getPlot() );
        }
        // The main charts follow the Show points menu item again after their renderers were
        // replaced.
        setChartsShapes();
        for ( JFreeChart chart : getAllInternalFrameCharts() ) {
            // shapes are never shown in probe windows
            TimeSeriesChart.setRendererShapes(chart.getXYPlot().getRenderer(), false);
        }
    }

    /**
     * SpectrumFileChooser returns null on cancel; a chosen file is loaded through the date range
     * dialog (showFullRange=false).
     */
    private void loadSpectrumFromFileMenuItemActionPerformed(ActionEvent evt) {
        File spectrumFile = new SpectrumFileChooser(this).getSpectrumFile();
        if (spectrumFile == null) {
            return;
        }
        fillSpectrumChartFromFile(spectrumFile, false);
    }
    
    /**
     * Reads the first token with a separate Scanner to choose the format reader, then gives that
     * reader a new stream from the start of the file. A first token matching none of the cases
     * loads nothing. ISO-8859-2 decoding lets the accented header word be matched.
     */
    void fillSpectrumChartFromFile(File file, boolean showFullRange) {
        try (Scanner scanner = new Scanner(file, "ISO-8859-2")) {
            
            // the first token determines the file format
            switch (scanner.next()) {
                case "kanál":
                case "channel":
                    fillSpectrumChartOld(new FileInputStream(file), showFullRange);
                    break;
                case "time":
                    fillSpectrumChartNew(new FileInputStream(file), showFullRange);
                    break;
                case "record":
                    fillSpectrumChartNewest(new FileInputStream(file), showFullRange);
                    break;
                case "RTI":
                    fillSpectrumChartDutka3(new FileInputStream(file), showFullRange);
                    break;
                default:
                    break;
            }
        } catch (FileNotFoundException exception) {
            // A missing file is only logged; the user sees no message.
            Logger.getLogger( this.getClass().getName() ).log(Level.SEVERE, null, exception);
        }
    }
    
    /**
     * Reads a layout with one header line and then one spectrum per line: an ignored first field,
     * date and time joined as the series key, and counts for channels 1 to 96. Reading stops at
     * the first blank line. The line '7 D T 5 4 …' gives series 'D T' with channel 1 = 5 and
     * channel 2 = 4.
     */
    void fillSpectrumChartDutka3(InputStream input, boolean showFullRange) {
        XYSeriesCollection dataset = new XYSeriesCollection();
        Scanner scanner = new Scanner(input, "ISO-8859-2");
        // Skips the header line.
        scanner.nextLine();
        while (scanner.hasNextLine()) {
            Scanner lineScanner = new Scanner(scanner.nextLine());
            
            if (!lineScanner.hasNext()) {
                // Reading stops at the first blank line, so a blank line at the end of the file
                // does not create an empty series.
                break;
            }
            lineScanner.next();
            
            XYSeries series = new XYSeries(lineScanner.next() + " " + lineScanner.next()); // date, time
            
            for (int channel = 1; channel <= 96; channel++) {
                // Each line must hold 96 counts after the key; a shorter line makes nextInt throw,
                // and that exception is not caught in this method.
                series.add(channel, lineScanner.nextInt());
            }
            dataset.addSeries(series);
        }
        scanner.close();
        
        fillSpectrumChart(dataset, showFullRange);
    }
    
    /**
     * Same layout as fillSpectrumChartDutka3, with one extra field between the time and the 96
     * counts.
     */
    void fillSpectrumChartNewest(InputStream input, boolean showFullRange) {
        XYSeriesCollection dataset = new XYSeriesCollection();
        Scanner scanner = new Scanner(input, "ISO-8859-2");
        scanner.nextLine();
        while (scanner.hasNextLine()) {
            Scanner lineScanner = new Scanner(scanner.nextLine());
            
            if (!lineScanner.hasNext()) {
                break;
            }
            lineScanner.next();
            
            XYSeries series = new XYSeries(lineScanner.next() + " " + lineScanner.next()); // date, time
            // Skips the field that follows the time.
            lineScanner.next();
            for (int channel = 1; channel <= 96; channel++) {
                series.add(channel, lineScanner.nextInt());
            }
            dataset.addSeries(series);
        }
        scanner.close();
        
        fillSpectrumChart(dataset, showFullRange);
    }
    
    /**
     * Reads a layout whose header lists the channels: three header tokens, then the channel
     * numbers; each data line holds date, time and one count per listed channel. With header
     * channels 10, 20, 30 and the line 'D T 4 7 1', series 'D T' gets points (10,4), (20,7) and
     * (30,1).
     */
    void fillSpectrumChartNew(InputStream input, boolean showFullRange) {
        XYSeriesCollection dataset = new XYSeriesCollection();
        Scanner scanner = new Scanner(input, "ISO-8859-2");
        
        // skip the header tokens before the channel numbers
        scanner.next();
        scanner.next();
        scanner.next();
        
        ArrayList<Integer> channels = new ArrayList<>();
        // Channel numbers are read until the first token that is not an integer, which is the date
        // at the start of the first data line.
        while (scanner.hasNextInt()) {
            channels.add(scanner.nextInt());
        }
        
        // Ends the header line, so the loop below starts with the first data line as a whole.
        scanner.nextLine();
        while (scanner.hasNextLine()) {
            Scanner lineScanner = new Scanner(scanner.nextLine());
            if (!lineScanner.hasNext()) {
                break;
            }
            XYSeries series = new XYSeries(lineScanner.next() + " " + lineScanner.next()); // date, time
            for (int channel : channels) {
                series.add(channel, lineScanner.nextInt());
            }
            dataset.addSeries(series);
        }
        scanner.close();
        
        fillSpectrumChart(dataset, showFullRange);
    }
    
    /**
     * Reads a column layout: after the first token, each date and time pair names one series until
     * the first integer; then each row is a channel number followed by one count per series, in
     * series order. With two series, the row '5 12 30' adds (5,12) to the first and (5,30) to the
     * second.
     */
    void fillSpectrumChartOld(InputStream input, boolean showFullRange) {
        XYSeriesCollection dataset = new XYSeriesCollection();
        Scanner scanner = new Scanner(input, "ISO-8859-2");
        
        scanner.next();
        // Header pairs are consumed two tokens at a time while the next token is not an integer.
        while (!scanner.hasNextInt()) {
            dataset.addSeries( new XYSeries(scanner.next() + " " + scanner.next()) );
        }
        
        while (scanner.hasNextInt()) {
            int channel = scanner.nextInt();
            for (int i = 0; i < dataset.getSeriesCount(); i++) {
                int impulses = scanner.nextInt();
                dataset.getSeries(i).add(channel, impulses);
            }
        }
        scanner.close();
        
        fillSpectrumChart(dataset, showFullRange);
    }
    
    /**
     * Shows the spectrum chart on its own tab.
     * @param dataset the spectra, one series per record
     * @param showFullRange whether all spectra are shown without asking for a date range
     */
    public void fillSpectrumChart(XYSeriesCollection dataset, boolean showFullRange) {
        // Series keys are parsed with this pattern to decide which spectra fall inside the chosen
        // range.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyy HH:mm");
        Date startDate = null;
        Date endDate = null;
        boolean useDates = true;
        
        try {
            // The last series is taken as the earliest and the first as the latest, so spectra are
            // expected newest first. If either key does not parse, useDates becomes false and
            // every series is shown without the dialog.
            Date dataStartDate = formatter.parse((String) dataset.getSeries(dataset.getSeriesCount() - 1).getKey());
            Date dataEndDate = formatter.parse((String)dataset.getSeries(0).getKey());
            
            // showFullRange skips the dialog and uses the data's own span, so every series that
            // parses is kept.
            if (showFullRange) {
                startDate = dataStartDate;
                endDate = dataEndDate;
            }
            else {
                JPanel dateRangePanel = new JPanel();
                dateRangePanel.add( new JLabel("Spectrum from") );
                DatePicker startDatePicker = new DatePicker(dataStartDate);
                dateRangePanel.add( startDatePicker.getComponent() );
                dateRangePanel.add( new JLabel("to") );
                DatePicker endDatePicker = new DatePicker(dataEndDate);
                dateRangePanel.add( endDatePicker.getComponent() );

                
                // The dialog repeats until the range is valid or the user leaves; Cancel (1) or
                // closing (-1) returns without touching the current spectrum tab.
                Boolean isDateIntervalValid;
                do {
                    isDateIntervalValid = true;
                    int dialogResult = showOKCancelDialog("Date range for spectrum", dateRangePanel);
                    if ( dialogResult == -1 || dialogResult == 1 ) {
                        return;
                    }

                    if ( startDatePicker.getDate() == null ) {
                        showErrorMessage("Wrong start date", "Start date can't be empty.");
                        isDateIntervalValid = false;
                    }
                    else {
                        // The picked start and end dates go through Day.getStart and Day.getEnd
                        // before being compared and used as filter bounds.
                        startDate = Day.getStart(startDatePicker.getDate());
                        if ( endDatePicker.getDate() == null ) {
                            showErrorMessage("Wrong end date", "End date can't be empty.");
                            isDateIntervalValid = false;
                        }
                        else {
                            endDate = Day.getEnd(endDatePicker.getDate());
                            if ( startDate.after(endDate) ) {
                                showErrorMessage("Wrong date interval", "Start date should be after end date.");
                                isDateIntervalValid = false;
                            }
                            else if ( dataStartDate.after(endDate) || startDate.after(dataEndDate) ) {
                                showErrorMessage("Wrong date interval",
                                "Selected date interval does not intersect with dataset interval.");
                                isDateIntervalValid = false;
                            }
                        }
                    }
                } while ( !isDateIntervalValid );
            }
        } catch (ParseException exception) {
            Logger.getLogger( this.getClass().getName() ).log(Level.DEBUG, null, exception);
            useDates = false;
        }
        
        if (useDates) {
            // Series are copied to a separate list first, because removeSeries changes the
            // collection that would otherwise be iterated.
            ArrayList<XYSeries> spectrumSeries = new ArrayList<>();
            for (Object currentSeriesObject : dataset.getSeries()) {
                spectrumSeries.add( (XYSeries) currentSeriesObject );
            }
            for (XYSeries currentSeries : spectrumSeries) {
                try {
                    Date currentDate = formatter.parse( (String) currentSeries.getKey() );
                    // Both bounds are inclusive: a spectrum timed exactly at startDate or endDate
                    // is kept.
                    if ( currentDate.before(startDate) || currentDate.after(endDate) ) {
                        dataset.removeSeries(currentSeries);
                    }
                } catch (ParseException exception) {
                    // A key that does not parse is logged and its series is kept.
                    Logger.getLogger( this.getClass().getName() ).log(Level.SEVERE, null, exception);
                }
            }
        }
        // A new chart replaces spectrumChart on every load; getSpectrumChart and
        // getSpectrumDataset return this chart and this filtered dataset.
        spectrumChart = new JFreeChart( "Spectrum", new LinePlot("Channel", "Impulses") {
            {
                setOrientation(PlotOrientation.VERTICAL);
                setDataset(dataset);
            }
        } );
        ChartFactory.getChartTheme().apply( spectrumChart );
        TimeSeriesChart.setVisualStyle( spectrumChart.getPlot() );
        // Any previous spectrum tab is removed first, so at most one spectrum tab is open.
        if ( radonTabbedPane.indexOfComponent(spectrumPanel) != -1 ) {
            radonTabbedPane.remove(spectrumPanel);
        }
        
        spectrumChartPanel = new Panel() {
            {
                setChart(spectrumChart);
            }
        };

        spectrumPanel = new JPanel(new BorderLayout()) {
            {
                add(spectrumChartPanel);
                // The spectrum status bar is docked under the chart and receives this window.
                add( new SpectrumStatusBar(RadonViewGraphicalUserInterface.this).getComponent(), BorderLayout.SOUTH );
                validate();
            }
        };
        radonTabbedPane.add("Spectrum", spectrumPanel);
        // The tab just added is the last one, so getTabCount() - 1 is its index; it gets a
        // CloseableTabTitle as its tab component.
        radonTabbedPane.setTabComponentAt( radonTabbedPane.getTabCount() - 1, new CloseableTabTitle(radonTabbedPane) );
        radonTabbedPane.setSelectedComponent(spectrumPanel);
        
        // notify the plot listeners so the chart gets redrawn
        spectrumChart.getPlot().notifyListeners( new PlotChangeEvent( spectrumChart.getPlot() ) );
    }

    /**
     * Disables the main window and opens workplace report window.
     * @param evt
     */
    private void workplaceMenuItemActionPerformed(ActionEvent evt) {
        if (data.isEmpty()) {
            showNoDataLoadedErrorMessage();
            return;
        }
        // The main window stays disabled while the report window is open; the report window's
        // windowClosing listener enables it again.
        setEnabled(false);

        // Create and set up the window
        final JFrame workplaceReportFrame = new JFrame("Workplace Report") {
            {
                addWindowListener( new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent windowEvent) {
                        RadonViewGraphicalUserInterface.this.setEnabled(true);
                    }
                } );
            }
        };        
        
        final JTabbedPane workplaceReportTabbedPane = new JTabbedPane();
        // One report panel is made for each series of the radon chart's dataset, which fillCharts
        // fills with one series per probe.
        final WorkplaceReportPanel[] workplaceReportPanels = new WorkplaceReportPanel[radonChart.getDataset().getSeriesCount()];
        
        for (int i = 0; i < radonChart.getDataset().getSeriesCount(); i++) {
            workplaceReportPanels[i] = new WorkplaceReportPanel( (String) radonChart.getDataset().getSeries(i).getKey() );
            workplaceReportTabbedPane.add( workplaceReportPanels[i].getProbeName(), workplaceReportPanels[i] );
        }
        // Each panel receives the whole array, which is complete only after the first loop.
        for (int i = 0; i < radonChart.getDataset().getSeriesCount(); i++) {
            workplaceReportPanels[i].setPanels(workplaceReportPanels);
        }

        // Both date pickers start at the bounds of the radon chart's domain.
        final DatePicker startDatePicker = new DatePicker( radonChart.getDomainMinimum() );
        final DatePicker endDatePicker = new DatePicker( radonChart.getDomainMaximum() );

        JButton generateReportButton = new JButton("Generate!") {
            {
                // getForegroundAt(0) gives the listener the normal tab text colour of the first
                // tab.
                addActionListener( new GenerateWorkplaceReportButtonActionListener(
                        radonChart, workplaceReportFrame, workplaceReportTabbedPane.getForegroundAt(0),
                        workplaceReportTabbedPane, workplaceReportPanels, startDatePicker, endDatePicker, configuration) );
            }
        };
        JPanel generateReportButtonPanel = new JPanel() {
            {
                setBorder( BorderFactory.createEmptyBorder(5, 0, 5, 0) );
                add(generateReportButton);
            }
        };
        
        JPanel dateRangePanel = new JPanel() { {
            add( startDatePicker.getComponent() );
            add( new JLabel("to") );
            add( endDatePicker.getComponent() );
        } };

        JPanel dateTimeSettingsPanel = new JPanel(new BorderLayout()) { {
            add(dateRangePanel, BorderLayout.NORTH);
            add(workplaceReportTabbedPane, BorderLayout.SOUTH);
        } };

        JPanel workplaceReportPanel = new JPanel(new BorderLayout()) { {
            add(dateTimeSettingsPanel, BorderLayout.NORTH);
            add(generateReportButtonPanel, BorderLayout.SOUTH);
        } };

        workplaceReportFrame.add(workplaceReportPanel);

        // Display the window.
        workplaceReportFrame.pack();
        // The window is positioned relative to the main window after it has been shown.
        workplaceReportFrame.setVisible(true);
        workplaceReportFrame.setLocationRelativeTo(this);
    }
    
    /**
     * Replaces the current data with files parsed by TERAParser.
     */
    private void loadFromFileMenuItemActionPerformed(ActionEvent evt) {
        fillChartsFromFiles( getRadonFilesFromChooser(), new TERAParser(), false );
    }

    /**
     * Asks for a start and end date and time and applies that range to the domain axis of every
     * probe window; the pickers start at the bounds of the temperature chart's domain.
     */
    private void setDomainRangeMenuItemActionPerformed(ActionEvent evt) {
        if ( data.isEmpty() ) {
            showNoDataLoadedErrorMessage();
            return;
        }
        JPanel dateRangePanel = new JPanel();
        DateTimePicker startDatePicker = new DateTimePicker( temperatureChart.getDomainMinimum() );
        dateRangePanel.add( startDatePicker.getComponent() );
        dateRangePanel.add( new JLabel("to") );
        DateTimePicker endDatePicker = new DateTimePicker( temperatureChart.getDomainMaximum() );
        dateRangePanel.add( endDatePicker.getComponent() );
        
        Date startDate = null;
        Date endDate = null;
        Boolean isDateIntervalValid;
        // In a do-while loop, continue jumps to the condition, where isDateIntervalValid is false,
        // so the dialog opens again after each error message.
        do {
            isDateIntervalValid = true;
            int dialogResult = showOKCancelDialog("Date range for probe windows", dateRangePanel);
            if ( dialogResult == -1 || dialogResult == 1 ) {
                return;
            }
            
            try {
                startDate = startDatePicker.getDate();
            } catch (WrongTimeException exception) {
                Logger.getLogger( this.getClass().getName() ).log(Level.DEBUG, null, exception);
                showErrorMessage("Wrong start time", "Start time is in wrong format.");
                isDateIntervalValid = false;
                continue;
            } catch (WrongDateException exception) {
                Logger.getLogger(this.getClass().getName()).log(Level.DEBUG, null, exception);
                showErrorMessage("Wrong start date", "Start date can't be empty.");
                isDateIntervalValid = false;
                continue;
            }
            
            try {
                endDate = endDatePicker.getDate();
            } catch (WrongTimeException exception) {
                Logger.getLogger(this.getClass().getName()).log(Level.DEBUG, null, exception);
                showErrorMessage("Wrong end time", "End time is in wrong format.");
                isDateIntervalValid = false;
                continue;
            } catch (WrongDateException exception) {
                Logger.getLogger(this.getClass().getName()).log(Level.DEBUG, null, exception);
                showErrorMessage("Wrong end date", "End date can't be empty.");
                isDateIntervalValid = false;
                continue;
            }
            
            if ( startDate.after(endDate) ) {
                showErrorMessage("Wrong date interval", "Start date should be after end date.");
                isDateIntervalValid = false;
            }
            else if ( radonChart.getDomainMinimum().after(endDate) || startDate.after(radonChart.getDomainMaximum()) ) {
                showErrorMessage("Wrong date interval",
                    "Selected date interval does not intersect with dataset interval.");
                isDateIntervalValid = false;
            }
        } while ( !isDateIntervalValid );
        // Setting a fixed range turns off auto range on these axes until Reset domain/value ranges
        // turns it back on.
        for (JFreeChart chart : getAllInternalFrameCharts()) {
            chart.getXYPlot().getDomainAxis().setRange(new DateRange(startDate, endDate));
        }
    }

    private void loadFromRadim3AFileMenuItemActionPerformed(ActionEvent evt) {
        fillChartsFromFiles( getRadonFilesFromChooser(), new Radim3AParser(), false );
    }

    /**
     * Returns the cached chart for sum index 1 to 4, or builds it on the sum tab panel on first
     * use. The chart is filled from data.getRecords() at once and refilled whenever the radon
     * chart's dataset changes.
     */
    public TimeSeriesChart createOrGetSummationChart(int index) {
        if ( summationCharts[index - 1] != null ) {
            return summationCharts[index - 1];
        }
        final TimeSeriesChart summationChart = new TimeSeriesChart("Sum " + index, "Pulses", getSummationPanel(index) );
        
        DatasetChangeListener radonDatasetChangeListener = new DatasetChangeListener() {
            @Override
            public void datasetChanged( DatasetChangeEvent event ) {
                // Clearing first keeps exactly one series per probe after each rebuild.
                summationChart.clearDataset();
                for ( Records records : data.getRecords() ) {
                    TimeSeries timeSeries = new TimeSeries( records.getName() );
                    for ( Record row : records.getRecords() ) {
                        // Each row contributes its getSummation(index) value at the row's second.
                        timeSeries.addOrUpdate( new Second( row.getTime() ), row.getSummation(index) );
                    }
                    summationChart.getDataset().addSeries(timeSeries);
                }
            }
        };
        // The listener stays registered on the radon dataset; initializeCharts replaces that
        // dataset and clears the cache, so the next call builds and subscribes a new chart.
        radonChart.getDataset().addChangeListener(radonDatasetChangeListener);
        // Calling the listener with a null event fills the new chart right away, since no dataset
        // change has happened yet.
        radonDatasetChangeListener.datasetChanged(null);
        summationCharts[index - 1] = summationChart;
        
        return summationChart;
    }
    
    /**
     * Opens or selects the tab for sum index 1 to 4 and adds, once per panel, a control strip with
     * a 24-hour moving average check box, a date range label that changes the range on click, and
     * a Statistics button.
     */
    void showSummationChart(int index) {
        if ( data.isEmpty() ) {
            showNoDataLoadedErrorMessage();
            return;
        }
        // An already open tab is only selected.
        if (radonTabbedPane.indexOfComponent(getSummationPanel(index)) != -1) {
            radonTabbedPane.setSelectedComponent( getSummationPanel(index) );
            return;
        }
        JPanel summationPanel = getSummationPanel(index);
        radonTabbedPane.add( "Sum " + index, summationPanel );
        radonTabbedPane.setTabComponentAt( radonTabbedPane.getTabCount() - 1, new CloseableTabTitle(radonTabbedPane) );
        radonTabbedPane.setSelectedComponent(summationPanel);
        
        // The chart may already exist from an earlier opening; the cache in
        // createOrGetSummationChart returns that chart.
        final TimeSeriesChart summationChart = createOrGetSummationChart(index);
        
        // add moving average option
        JCheckBox movingAverageCheckBox = new JCheckBox("24-hour moving average") {
            {
                addActionListener( new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        TimeSeriesCollection dataset = null;
                        // When ticked, dataset 1 gets a moving average of each sum series over
                        // 86400 one-second periods, 24 hours; when unticked, dataset 1 is set to
                        // null, which removes the overlay.
                        if ( isSelected() ) {
                            dataset = new TimeSeriesCollection();
                            for ( Object seriesObject : summationChart.getDataset().getSeries() ) {
                                dataset.addSeries( MovingAverage.createMovingAverage(
                                    (TimeSeries) seriesObject, "",
                                    86400, 0 ) );
                            }
                        }
                        summationChart.setDataset( 1, dataset );
                    }
                } );
            } };
        
        JPanel movingAveragePanel = new JPanel() {
            {
                setBorder( BorderFactory.createEmptyBorder(-5, 0, -5, 0) );
                add(movingAverageCheckBox);
            } };
        // The panel gets a second child only when a control strip was added on an earlier opening;
        // if it is missing, getComponent throws ArrayIndexOutOfBoundsException and the catch
        // builds the strip, so it is added only once.
        try {
            // test for the statistics panel
            summationPanel.getComponent(1);
        } catch (ArrayIndexOutOfBoundsException exception) {
            JButton statisticsButton = new JButton("Statistics") {
                {
                    addActionListener( new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent event) {
                            // Sum statistics are rounded to 1 decimal.
                            showStatistics( summationChart, 1 );
                        }
                    } );
                } };
            JPanel statisticsPanel = new JPanel(new BorderLayout()) {
                {
                    add(getSummationDateRangeLabel(index), BorderLayout.WEST);
                    
                    add(statisticsButton, BorderLayout.EAST);
                } };
            
            // Keeps this tab's range label in sync with zoom and selection on the sum chart.
            summationChart.getPlot().addChangeListener(new PlotChangeListener() {
                @Override
                public void plotChanged(PlotChangeEvent event) {
                    updateDateRangeLabel(summationChart, getSummationDateRangeLabel(index));
                }
            });
            // A click on the label calls TimeSeriesChartHelper.changeRange with this chart and the
            // label.
            getSummationDateRangeLabel(index).addMouseListener(new MouseListener() {
                @Override
                public void mouseClicked(MouseEvent mouseEvent) {
                    TimeSeriesChartHelper.changeRange(summationChart, mouseEvent.getComponent());
                }
                
                @Override
                public void mousePressed(MouseEvent mouseEvent) {}
                
                @Override
                public void mouseReleased(MouseEvent mouseEvent) {}
                
                @Override
                public void mouseEntered(MouseEvent mouseEvent) {}
                
                @Override
                public void mouseExited(MouseEvent mouseEvent) {}
            });
            // Firing a plot change now fills the range label without waiting for a zoom or
            // selection.
            summationChart.getPlot().notifyListeners( new PlotChangeEvent(summationChart.getPlot()) );
            
            JPanel panel = new JPanel(new BorderLayout()) {
                {
                    setBorder( BorderFactory.createEmptyBorder(5, 0, 5, 5) );
                    add(movingAveragePanel, BorderLayout.WEST);
                    add(statisticsPanel, BorderLayout.EAST);
                } };
            summationPanel.add(panel, BorderLayout.SOUTH);
        }
    }
    
    private void showSummation1MenuItemActionPerformed(ActionEvent evt) {
        showSummationChart(1);
    }

    private void showSummation2MenuItemActionPerformed(ActionEvent evt) {
        showSummationChart(2);
    }

    private void showSummation3MenuItemActionPerformed(ActionEvent evt) {
        showSummationChart(3);
    }

    private void showSummation4MenuItemActionPerformed(ActionEvent evt) {
        showSummationChart(4);
    }

    /**
     * Opens or selects a High voltage tab whose chart shows each probe's high voltage per record,
     * refilled from data whenever the radon chart's dataset changes.
     */
    private void showHighVoltageMenuItemActionPerformed(ActionEvent evt) {
        if ( data.isEmpty() ) {
            showNoDataLoadedErrorMessage();
            return;
        }
        if ( radonTabbedPane.indexOfComponent(highVoltagePanel) != -1 ) {
            radonTabbedPane.setSelectedComponent(highVoltagePanel);
            return;
        }
        // A new panel and chart are built on every opening, so a tab closed earlier is not reused.
        highVoltagePanel = new JPanel(new BorderLayout());
        radonTabbedPane.add("High voltage", highVoltagePanel);
        radonTabbedPane.setTabComponentAt( radonTabbedPane.getTabCount() - 1, new CloseableTabTitle(radonTabbedPane) );
        radonTabbedPane.setSelectedComponent(highVoltagePanel);
        final TimeSeriesChart highVoltageChart = new TimeSeriesChart( "High voltage", "Charging pulses", highVoltagePanel );
        
        DatasetChangeListener radonDatasetChangeListener = new DatasetChangeListener() {
            @Override
            public void datasetChanged( DatasetChangeEvent event ) {
                // Once the tab is closed, the chart panel's parent is no longer in the tabbed
                // pane; the listener then removes itself on the next radon dataset change instead
                // of refilling a hidden chart.
                if ( radonTabbedPane.indexOfComponent( highVoltageChart.getPanel().getParent() ) == -1 ) {
                    radonChart.getDataset().removeChangeListener(this);
                    return;
                }
                highVoltageChart.clearDataset();
                for ( Records records : data.getRecords() ) {
                    TimeSeries timeSeries = new TimeSeries( records.getName() );
                    for ( Record row : records.getRecords() ) {
                        timeSeries.addOrUpdate( new Second( row.getTime() ), row.getHighVoltage() );
                    }
                    highVoltageChart.getDataset().addSeries(timeSeries);
                }
            }
        };
        radonChart.getDataset().addChangeListener(radonDatasetChangeListener);
        // Fills the chart now, since no dataset change has happened yet.
        radonDatasetChangeListener.datasetChanged(null);
    }

    /**
     * Opens or selects an Absolute humidity tab computed per record with the same formula as
     * fillCharts: 25 °C and 40 % give 216.7·(0.4·6.112·e^(440.5/268.12))/298.15 ≈ 9.19 g/m³.
     */
    private void showAbsoluteHumidityMenuItemActionPerformed(ActionEvent evt) {
        if ( data.isEmpty() ) {
            showNoDataLoadedErrorMessage();
            return;
        }
        if ( radonTabbedPane.indexOfComponent(absoluteHumidityPanel) != -1 ) {
            radonTabbedPane.setSelectedComponent(absoluteHumidityPanel);
            return;
        }
        absoluteHumidityPanel = new JPanel(new BorderLayout());
        radonTabbedPane.add("Absolute humidity", absoluteHumidityPanel);
        radonTabbedPane.setTabComponentAt( radonTabbedPane.getTabCount() - 1, new CloseableTabTitle(radonTabbedPane) );
        radonTabbedPane.setSelectedComponent(absoluteHumidityPanel);
        final TimeSeriesChart absoluteHumidityChart = new TimeSeriesChart( "Absolute humidity", "g / m³", absoluteHumidityPanel );
        
        DatasetChangeListener radonDatasetChangeListener = new DatasetChangeListener() {
            @Override
            public void datasetChanged( DatasetChangeEvent event ) {
                absoluteHumidityChart.clearDataset();
                for ( Records records : data.getRecords() ) {
                    TimeSeries timeSeries = new TimeSeries( records.getName() );
                    for ( Record row : records.getRecords() ) {
                        double absoluteHumidity = 216.7 * ( ( row.getHumidity() / 100.0 * 6.112 *
                            ( Math.exp( ( 17.62 * row.getTemperature() ) / ( 243.12 + row.getTemperature() ) ) ) ) / ( 273.15 + row.getTemperature() ) );
                        timeSeries.addOrUpdate( new Second( row.getTime() ), absoluteHumidity );
                    }
                    absoluteHumidityChart.getDataset().addSeries(timeSeries);
                }
            }
        };
        radonChart.getDataset().addChangeListener(radonDatasetChangeListener);
        // Runs the listener once to fill the chart as soon as the tab opens.
        radonDatasetChangeListener.datasetChanged(null);
    }

    /**
     * Shows a grid with each probe's current name beside an editable field, validates the entries
     * and renames through data.renameProbe, which calls changeProbeName through the Dataset
     * listener.
     */
    private void changeProbeNamesMenuItemActionPerformed(ActionEvent evt) {
        if ( data.isEmpty() ) {
            showNoDataLoadedErrorMessage();
            return;
        }
        // The order and number of probes come from the series of the radon chart's dataset.
        JTextField[] textFields = new JTextField[radonChart.getDataset().getSeriesCount()];
        String[] oldNames = new String[radonChart.getDataset().getSeriesCount()];
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints layoutConstraints = new GridBagConstraints() { { ipadx = 10; ipady = 5; } };
        
        for ( int i = 0; i < textFields.length; i++ ) {
            oldNames[i] = (String) radonChart.getDataset().getSeries(i).getKey();
            
            // one row per probe: the current name and a field for the new one
            layoutConstraints.gridy = i;
            
            layoutConstraints.fill = GridBagConstraints.NONE;
            layoutConstraints.anchor = GridBagConstraints.LINE_END;
            layoutConstraints.gridx = 0;
            panel.add( new JLabel(oldNames[i]), layoutConstraints );
            
            layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
            layoutConstraints.anchor = GridBagConstraints.CENTER;
            layoutConstraints.gridx = 1;
            panel.add( textFields[i] = new JTextField(oldNames[i]), layoutConstraints );
        }
        
        // check if entered probe names are valid
        boolean areNamesValid;
        // The dialog repeats until all names are non-empty and distinct; the fields keep their
        // edited text between rounds.
        do {
            areNamesValid = true;
            int result = showOKCancelDialog("Probe names editor", panel);
            if ( result == -1 || result == 1 ) {
                return;
            }

            HashSet<String> names = new HashSet<>();
            for ( JTextField textField : textFields ) {
                // trim the text before validation
                textField.setText( textField.getText().trim() );

                String name = textField.getText();
                if ( name.isEmpty() ) {
                    showErrorMessage("Empty name", "Probe name can't be empty.");
                    areNamesValid = false;
                }
                // Each name is compared with the names before it, so for entries A, B, A the third
                // one triggers the duplicate message.
                if ( names.contains(name) ) {
                    showErrorMessage("Duplicate name " + name, "Probe names have to be unique.");
                    areNamesValid = false;
                }
                names.add(name);
            }
        } while ( !areNamesValid );
        
        // a suffix added to the names during renaming, so that a new name never collides with an old one
        String unique = "-a877458c4fad68f4d86ab722942412#ac3eee4fe135568182.dX2UJMb,aYA5z)%sJgD_eEEc";
        
        // rename in two passes: first to temporary names, then to the final ones
        for (int i = 0; i < textFields.length; i++) {
            // With a swap of P1 and P2, a direct rename of P1 to P2 would collide; the first pass
            // gives 'P2' plus the suffix and 'P1' plus the suffix, and the second pass strips the
            // suffix. Unchanged names also go through both passes.
            data.renameProbe( oldNames[i], textFields[i].getText() + unique );
        }
        for (int i = 0; i < textFields.length; i++) {
            data.renameProbe( textFields[i].getText() + unique, textFields[i].getText() );
        }
    }

    /**
     * Appends files parsed by TERAParser to the probes already loaded.
     */
    private void addFromFileMenuItemActionPerformed(ActionEvent evt) {
        fillChartsFromFiles( getRadonFilesFromChooser(), new TERAParser(), true );
    }

    /**
     * Opens or selects a tab that plots, per probe and record, the total of the sums whose check
     * boxes are ticked, with the chosen sums listed in the chart title.
     */
    private void showSummationOfSummationsMenuItemActionPerformed(ActionEvent evt) {
        if ( data.isEmpty() ) {
            showNoDataLoadedErrorMessage();
            return;
        }
        
        // add optional panel if it is not displaying
        if ( radonTabbedPane.indexOfComponent(summationOfSummationsPanel) != -1 ) {
            radonTabbedPane.setSelectedComponent(summationOfSummationsPanel);
            return;
        }
        summationOfSummationsPanel = new JPanel(new BorderLayout());
        radonTabbedPane.add("Sum of sums", summationOfSummationsPanel);
        radonTabbedPane.setTabComponentAt( radonTabbedPane.getTabCount() - 1, new CloseableTabTitle(radonTabbedPane) );
        radonTabbedPane.setSelectedComponent(summationOfSummationsPanel);
        
        // The check boxes are created further down but are read by the listener through this
        // array; the first real run is the explicit call at the end, after they exist.
        final JCheckBox[] summationCheckBoxes = new JCheckBox[4];
        JPanel summationTogglePanel = new JPanel() { {
            setBorder( BorderFactory.createEmptyBorder(-5, 0, -5, 0) );
        } };
        
        // The title starts empty and is set by the check box listener.
        final TimeSeriesChart summationOfSummationsChart = new TimeSeriesChart( "", "Pulses", summationOfSummationsPanel );
        
        DatasetChangeListener radonDatasetChangeListener = new DatasetChangeListener() {
            @Override
            public void datasetChanged( DatasetChangeEvent event ) {
                summationOfSummationsChart.clearDataset();
                for ( Records records : data.getRecords() ) {
                    TimeSeries timeSeries = new TimeSeries( records.getName() );
                    for ( Record row : records.getRecords() ) {
                        // value starts at 0 and adds getSummation(j + 1) for each ticked box: with
                        // boxes 1 and 3 ticked and sums 5, 2, 7, 1, the point is 5 + 7 = 12.
                        double value = 0;
                        for ( int j = 0; j < 4; j++ ) {
                            if ( summationCheckBoxes[j].isSelected() ) {
                                value += row.getSummation(j + 1);
                            }
                        }
                        timeSeries.addOrUpdate( new Second( row.getTime() ), value );
                    }
                    summationOfSummationsChart.getDataset().addSeries(timeSeries);
                }
            }
        };
        radonChart.getDataset().addChangeListener(radonDatasetChangeListener);
        
        final ActionListener checkBoxActionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Builds 'Sum i + ' for each ticked box and cuts the trailing ' + ': ticks on 2
                // and 4 give 'Sum 2 + Sum 4'.
                String title = "";
                for ( int i = 0; i < 4; i++ ) {
                    if ( summationCheckBoxes[i].isSelected() ) {
                        title += "Sum " + (i + 1) + " + ";
                    }
                }
                // Unticking the last ticked box ticks it again, so at least one sum is always
                // included; the chart is not refilled in that case.
                if ( title.equals("") ) {
                    ((JCheckBox) event.getSource()).setSelected(true);
                }
                else {
                    summationOfSummationsChart.getChart().setTitle( title.substring(0, title.length() - 3) );
                    radonDatasetChangeListener.datasetChanged(null);
                }
            }
        };
        
        for (int i = 0; i < 4; i++) {
            summationCheckBoxes[i] = new JCheckBox("Sum " + (i + 1)) {
                {
                    setSelected(true);
                    addActionListener(checkBoxActionListener);
                } };
            summationTogglePanel.add( summationCheckBoxes[i] );
        }
        
        JButton statisticsButton = new JButton("Statistics") {
            {
                addActionListener( new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        showStatistics( summationOfSummationsChart, 1 );
                    }
                } );
            } };
        JPanel statisticsPanel = new JPanel(new BorderLayout()) {
            {
                add(summationOfSummationsDateRangeLabel, BorderLayout.WEST);
                add(statisticsButton, BorderLayout.EAST);
            } };
        
        summationOfSummationsChart.getPlot().addChangeListener(new PlotChangeListener() {
            @Override
            public void plotChanged(PlotChangeEvent event) {
                updateDateRangeLabel(summationOfSummationsChart, summationOfSummationsDateRangeLabel);
            }
        });
        summationOfSummationsDateRangeLabel.addMouseListener(new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent mouseEvent) {
                TimeSeriesChartHelper.changeRange(summationOfSummationsChart, mouseEvent.getComponent());
            }
            
            @Override
            public void mousePressed(MouseEvent mouseEvent) {}
            
            @Override
            public void mouseReleased(MouseEvent mouseEvent) {}
            
            @Override
            public void mouseEntered(MouseEvent mouseEvent) {}
            
            @Override
            public void mouseExited(MouseEvent mouseEvent) {}
        });
        // Fires a plot change so the date range label is filled at once.
        summationOfSummationsChart.getPlot().notifyListeners( new PlotChangeEvent( summationOfSummationsChart.getPlot() ) );
        
        JPanel panel = new JPanel(new BorderLayout()) {
            {
                setBorder( BorderFactory.createEmptyBorder(5, 0, 5, 5) );
                add(summationTogglePanel, BorderLayout.WEST);
                add(statisticsPanel, BorderLayout.EAST);
            } };
        summationOfSummationsPanel.add(panel, BorderLayout.SOUTH);
        // With a null event and all four boxes ticked, this sets the title 'Sum 1 + Sum 2 + Sum 3
        // + Sum 4' and fills the chart; the null event is not used because the title is not empty.
        checkBoxActionListener.actionPerformed(null);
    }

    /**
     * Opens or selects a tab overlaying the four sums per probe. Each ticked sum gets its own
     * dataset at index sum minus one, with its own line style, and a statistics dialog totals each
     * sum over the selected range.
     */
    private void showAllSummationsMenuItemActionPerformed(ActionEvent evt) {
        if ( data.isEmpty() ) {
            showNoDataLoadedErrorMessage();
            return;
        }
        
        // add optional panel if it is not displaying
        if ( radonTabbedPane.indexOfComponent(allSummationsPanel) != -1 ) {
            radonTabbedPane.setSelectedComponent(allSummationsPanel);
            return;
        }
        allSummationsPanel = new JPanel(new BorderLayout());
        radonTabbedPane.add("All sums", allSummationsPanel);
        radonTabbedPane.setTabComponentAt( radonTabbedPane.getTabCount() - 1, new CloseableTabTitle(radonTabbedPane) );
        radonTabbedPane.setSelectedComponent(allSummationsPanel);
        
        int numberOfSummations = 4;
        final JCheckBox[] summationCheckBoxes = { new JCheckBox("Sum 1 (regular)"), new JCheckBox("Sum 2 (dashed)"),
            new JCheckBox("Sum 3 (dotted)"), new JCheckBox("Sum 4 (dash/dot)") };
        final TimeSeriesChart allSummationsChart = new TimeSeriesChart( "All sums", "Pulses", allSummationsPanel );
        
        final DatasetChangeListener radonDatasetChangeListener = new DatasetChangeListener() {
            @Override
            public void datasetChanged( DatasetChangeEvent event ) {
                for ( int summationNumber = 1; summationNumber <= numberOfSummations; summationNumber++ ) {
                    // Every slot is cleared first, so unticking a sum removes its lines on the
                    // next refill.
                    if (allSummationsChart.getDataset(summationNumber - 1) != null) {
                        allSummationsChart.setDataset( summationNumber - 1, null );
                    }
                    if ( summationCheckBoxes[summationNumber - 1].isSelected() ) {
                        TimeSeriesCollection dataset = new TimeSeriesCollection();
                        for ( Records records : data.getRecords() ) {
                            TimeSeries timeSeries = new TimeSeries( records.getName() );
                            for ( Record row : records.getRecords() ) {
                                timeSeries.addOrUpdate( new Second( row.getTime() ), row.getSummation(summationNumber) );
                            }
                            dataset.addSeries(timeSeries);
                        }

                        // The strokes match the check box labels: sum 1 regular, 2 dashed, 3
                        // dotted, 4 dash-dot.
                        BasicStroke[] strokes = {
                            LineStroke.REGULAR, LineStroke.DASHED, LineStroke.DOTTED, LineStroke.DASHED_DOTTED
                        };

                        // With four sums, (summationNumber - 1) % 4 equals summationNumber - 1,
                        // giving sum 3 the dotted stroke.
                        final int strokeNumber = (summationNumber - 1) % 4;
                        final LineAndShapeRenderer timeSeriesRenderer = new LineAndShapeRenderer() { {
                            setBaseToolTipGenerator( StandardXYToolTipGenerator.getTimeSeriesInstance() );
                            setAutoPopulateSeriesStroke(false);
                            setBaseStroke( strokes[strokeNumber] );
                        } };
                        
                        // set up visibility of individual series
                        for ( int seriesIndex = 0; seriesIndex < radonChart.getDataset().getSeriesCount(); seriesIndex++ ) {
                            // Visibility is copied from the chart's first renderer, so every sum
                            // hides the same probes.
                            timeSeriesRenderer.setSeriesVisible( seriesIndex,
                                allSummationsChart.getXYPlot().getRenderer().isSeriesVisible(seriesIndex) );
                        }

                        allSummationsChart.setDataset( summationNumber - 1, dataset );
                        allSummationsChart.getXYPlot().setRenderer( summationNumber - 1, timeSeriesRenderer );
                    }
                }
                // Without sum 1, dataset 0 gets empty series named after the probes, which keeps
                // one series per probe in the primary dataset.
                if ( !summationCheckBoxes[0].isSelected() ) {
                    TimeSeriesCollection dataset = new TimeSeriesCollection();
                    for ( int seriesIndex = 0; seriesIndex < radonChart.getDataset().getSeriesCount(); seriesIndex++ ) {
                        dataset.addSeries(
                            new TimeSeries( radonChart.getDataset().getSeries(seriesIndex).getKey() )
                        );
                    }
                    allSummationsChart.setDataset(dataset);
                }
            }
        };
        radonChart.getDataset().addChangeListener(radonDatasetChangeListener);
        
        JPanel summationTogglePanel = new JPanel() { {
            setBorder( BorderFactory.createEmptyBorder(-5, 0, -5, 0) );
        } };
        
        for (int i = 0; i < numberOfSummations; i++) {
            summationCheckBoxes[i].setSelected(true);
            // Any change of a check box refills all four datasets.
            summationCheckBoxes[i].addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    radonDatasetChangeListener.datasetChanged(null);
                }
            } );
            summationTogglePanel.add( summationCheckBoxes[i] );
        }
        
        JButton statisticsButton = new JButton("Statistics") {
            {
                addActionListener( new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        DateRange range = allSummationsChart.getSelectedDateRange();
                        if ( range == null ) {
                            showErrorMessage("Empty selection", "Data selection is empty.");
                            return;
                        }
                        
                        final DefaultTableModel statisticsTableModel = new DefaultTableModel() {
                            {
                                setColumnIdentifiers( new String[] {
                                    "Probe", "Sum 1", "Sum 2", "Sum 3", "Sum 4", "(Sum2 + Sum3) / Sum3"
                                } );
                            } };
                        NumberFormat numberFormat = configuration.getNumberFormat();
                        for ( Records records : data.getRecords() ) {
                            // For each probe, every sum is totalled over the rows whose time lies
                            // in the selected range, both ends included.
                            int[] summationsOfSummations = new int[4];
                            for ( Record row : records.getRecords() ) {
                                if ( !row.getTime().before( range.getLowerDate() ) && !row.getTime().after( range.getUpperDate() ) ) {
                                    for (int i = 0; i < summationsOfSummations.length; i++) {
                                        summationsOfSummations[i] += row.getSummation(i + 1);
                                    }
                                }
                            }
                            // The last column is (Sum 2 + Sum 3) / Sum 3 rounded to one decimal,
                            // or 0 when Sum 3 is 0: totals 40 and 10 for sums 2 and 3 give 5.0.
                            double formula = 0;
                            if ( summationsOfSummations[2] != 0 ) {
                                formula = (double) ( summationsOfSummations[1] + summationsOfSummations[2] ) / summationsOfSummations[2];
                            }
                            statisticsTableModel.addRow( new Object[] {
                                records.getName(), summationsOfSummations[0], summationsOfSummations[1],
                                summationsOfSummations[2], summationsOfSummations[3],
                                numberFormat.format( Precision.round( formula, 1 ) )
                            } );
                        }
                        final JTable statisticsTable = new JTable(statisticsTableModel) {
                            {
                                // Only the last column stretches when the table is resized; the
                                // fixed widths favour the probe name column.
                                setAutoResizeMode(AUTO_RESIZE_LAST_COLUMN);
                                getColumnModel().getColumn(0).setPreferredWidth(240);
                                getColumnModel().getColumn(1).setPreferredWidth(50);
                                getColumnModel().getColumn(2).setPreferredWidth(50);
                                getColumnModel().getColumn(3).setPreferredWidth(50);
                                getColumnModel().getColumn(4).setPreferredWidth(50);
                                getColumnModel().getColumn(5).setMinWidth(150);
                            } };
                        JScrollPane statisticsScrollPane = new JScrollPane( statisticsTable ) {
                            {
                                setPreferredSize( new Dimension(600, 200) );
                            } };

                        // create options dialog for the scroll pane
                        JButton exportToCSVButton = new JButton("Export to CSV");
                        exportToCSVButton.addActionListener( new ActionListener() {
                            @Override
                            public void actionPerformed( ActionEvent event ) {
                                JFileChooser fileChooser = new JFileChooser( new File(configuration.getLastDirectory()) ) {
                                    {
                                        setFileFilter( new FileNameExtensionFilter("CSV files", "csv") );
                                        setSelectedFile( new File("statistics.csv") ); 
                                    } };
                                if ( fileChooser.showSaveDialog(RadonViewGraphicalUserInterface.this) != JFileChooser.APPROVE_OPTION ) {
                                    return;
                                }
                                configuration.setLastDirectory( fileChooser.getCurrentDirectory().getAbsolutePath() );
                                try {
                                    JTableConverter.toCSV( statisticsTable, fileChooser.getSelectedFile(), configuration.getNumberFormat() );
                                    showMessage("Export to CSV", "Data successfully exported!");
                                } catch (IOException exception) {
                                    // A failed export here is logged without a message to the
                                    // user.
                                    Logger.getLogger( this.getClass().getName() ).log(Level.SEVERE, null, exception);
                                }
                            }
                        } );
                        Object[] options = { exportToCSVButton, "OK" };
                        JOptionPane.showOptionDialog( RadonViewGraphicalUserInterface.this, statisticsScrollPane,
                            allSummationsChart.getChart().getTitle().getText() + " Statistics (" + getDateRangeText(allSummationsChart) + ')',
                            JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[1]
                        ); 
                    }
                } );
            } };
        JPanel statisticsPanel = new JPanel(new BorderLayout()) {
            {
                add(allSummationsDateRangeLabel, BorderLayout.WEST);
                add(statisticsButton, BorderLayout.EAST);
            } };
        
        allSummationsChart.getPlot().addChangeListener(new PlotChangeListener() {
            @Override
            public void plotChanged(PlotChangeEvent event) {
                updateDateRangeLabel(allSummationsChart, allSummationsDateRangeLabel);
            }
        });
        allSummationsDateRangeLabel.addMouseListener(new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent mouseEvent) {
                TimeSeriesChartHelper.changeRange(allSummationsChart, mouseEvent.getComponent());
            }
            
            @Override
            public void mousePressed(MouseEvent mouseEvent) {}
            
            @Override
            public void mouseReleased(MouseEvent mouseEvent) {}
            
            @Override
            public void mouseEntered(MouseEvent mouseEvent) {}
            
            @Override
            public void mouseExited(MouseEvent mouseEvent) {}
        });
        
        JPanel panel = new JPanel(new BorderLayout()) {
            {
                setBorder( BorderFactory.createEmptyBorder(5, 0, 5, 5) );
                add(summationTogglePanel, BorderLayout.WEST);
                add(statisticsPanel, BorderLayout.EAST);
            } };
        allSummationsPanel.add(panel, BorderLayout.SOUTH);
        // First fill with all four boxes ticked.
        radonDatasetChangeListener.datasetChanged(null);
    }

    /**
     * Tries each serial port name in turn: opens it, sets its parameters and lets
     * CommunicationDispatcher look for a device. The first non-null Communication is returned with
     * its port left open, and the caller has to close it. Ports that fail or give null are closed,
     * and null is returned when no port answers.
     */
    Communication getTERACommunicator() {
        Communication communication = null;
        String[] portNames = new JSSCSerialPort().getPortNames();
        StringBuilder portNamesLog = new StringBuilder("Ports available: ");
        for ( String portName : portNames ) {
            portNamesLog.append( portName );
            // A comma follows each name except one equal to the last, giving a list such as 'Ports
            // available: COM1, COM3'.
            if ( !portName.equals( portNames[portNames.length - 1] ) ) {
                portNamesLog.append(", ");
            }
        }
        Logger.getLogger( this.getClass().getName() ).log(Level.CONFIG, portNamesLog.toString());
        for ( String portName : portNames ) {
            Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Trying port {0}.", portName);
            SerialPort serialPort = new JSSCSerialPort(portName);
            try {
                serialPort.openPort();
                Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Port {0} is open.", portName);

                serialPort.setParameters(19200, 8, 1, 0);
                Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Parameters for port {0} are set.", portName);

                CommunicationDispatcher dispatcher = new CommunicationDispatcher(serialPort);
                communication = dispatcher.getCommunication();
                if ( communication != null ) {
                    // Leaving the loop here skips the closePort below, which keeps the working
                    // port open for the returned communication.
                    break;
                }
            } catch (Exception exception) {
                // Any failure on one port is logged as a warning and the next port is tried.
                Logger.getLogger( this.getClass().getName() ).log(Level.WARNING, null, exception);
            }
            try {
                serialPort.closePort();
            } catch (SerialPortException exception) {
                Logger.getLogger( this.getClass().getName() ).log(Level.DEBUG, null, exception);
            }
        }
        return communication;
    }
    
    /**
     * Reads the radon records from the central unit on a background thread while a modal Cancel
     * dialog shows progress. Three Swing timers poll the status listeners every 75 ms. The
     * scanning timer shows the scan count, then makes the bar determinate and starts the reading
     * timer. The reading timer shows the record count and closes the dialog when reading is
     * finished, while the error timer closes it on an error.
     */
    private void loadFromTERAMenuItemActionPerformed(ActionEvent evt) {
        final Communication communication = getTERACommunicator();
        if (communication == null) {
            showErrorMessage("Problem with communication", "Can't connect to the central unit.");
            return;
        }
        
        try {
            MapEEPROMStatusListener mapStatus = new MapEEPROMStatusListener();
            GetRecordsStatusListener radonStatus = new GetRecordsStatusListener();
            
            GetRadonRecordsStatusRunnable runnable = new GetRadonRecordsStatusRunnable(
                communication, mapStatus, radonStatus
            );
            
            final Thread communicationThread = new Thread(runnable);
            
            final JLabel statusLabel = new JLabel() { {
                setHorizontalAlignment(JLabel.CENTER);
            } };
            final JProgressBar statusProgressBar = new JProgressBar() { {
                setIndeterminate(true);
            } };
            JPanel statusPanel = new JPanel(new BorderLayout()) {
                {
                    add(statusLabel, BorderLayout.NORTH);
                    add(statusProgressBar, BorderLayout.SOUTH);
                }
            };
            // Set by the reading timer just before it closes the dialog, so a -1 result can be
            // told apart: closed after finished reading, or closed by the user or by the error
            // timer.
            final AtomicBoolean closedByCommunicator = new AtomicBoolean(false);
            
            // Starting at -1 makes the first tick with counter 0 update the label to 'Reading
            // record #1'.
            final AtomicInteger readingCounter = new AtomicInteger(-1);
            final Timer readingTimer = new Timer(75, new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent event ) {
                    if ( readingCounter.get() != radonStatus.getReadingCounter() ) {
                        readingCounter.set( radonStatus.getReadingCounter() );
                        // The counter is zero-based, so counter 0 shows #1 and sets the bar to 1.
                        statusLabel.setText("Reading record #" + (readingCounter.get() + 1));
                        statusProgressBar.setValue( readingCounter.get() + 1 );
                    }
                    if ( radonStatus.isReadingFinished() ) {
                        closedByCommunicator.set(true);
                        closeDialog();
                        ((Timer) event.getSource()).stop();
                    }
                }
            });
            
            final AtomicInteger scanningCounter = new AtomicInteger(-1);
            final Timer scanningTimer = new Timer(75, new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent event ) {
                    if ( scanningCounter.get() != mapStatus.getScanningCounter() ) {
                        scanningCounter.set( mapStatus.getScanningCounter() );
                        statusLabel.setText("Scanning item #" + (scanningCounter.get() + 1));
                    }
                    if ( mapStatus.isScanningFinished() ) {
                        statusProgressBar.setIndeterminate(false);
                        statusProgressBar.setMinimum(0);
                        // The bar maximum is the number of radon records found by the scan, so the
                        // bar is full when the last record has been read.
                        statusProgressBar.setMaximum( mapStatus.getNumberOfRadonRecords() );
                        readingTimer.start();
                        ((Timer) event.getSource()).stop();
                    }
                }
            });
            
            
            final Timer errorTimer = new Timer(75, new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent event ) {
                    if (mapStatus.isError() || radonStatus.isError()) {
                        closeDialog();
                        ((Timer) event.getSource()).stop();
                        showErrorMessage("Problem with communication", "TERA central unit is not responding correctly. Please try again in a few moments.");
                    }
                }
            });
            
            // The timers are started from another thread; Swing timers still run their actions on
            // the event dispatch thread.
            Thread progressThread = new Thread( new Runnable() {
                @Override
                public void run() {
                    scanningTimer.start();
                    errorTimer.start();
                }
            } );

            communicationThread.start();
            progressThread.start();
            
            // Blocks here, with events still handled, until Cancel is pressed or closeDialog
            // disposes the dialog.
            int dialogResult = showCancelDialog("Loading data from TERA central unit", statusPanel);
            errorTimer.stop();
            // && binds tighter than ||, so the load is abandoned on Cancel (0) or on a close (-1)
            // without the finished flag. Only a close after finished reading takes the else
            // branch; an error close leaves the flag false and is abandoned too.
            if (dialogResult == 0 || dialogResult == -1 && !closedByCommunicator.get()) {
                scanningTimer.stop();
                readingTimer.stop();
                // Both threads are stopped with Thread.stop; the progress thread has normally
                // ended already, right after starting the timers.
                progressThread.stop();
                communicationThread.stop();
            } else {
                Map<Byte, ArrayList<Record>> records = runnable.getRecords();
                List<Records> recordsList = new ArrayList<>();
                for ( Map.Entry<Byte, ArrayList<Record>> entry : records.entrySet() ) {
                    // The map keys become probe names: key 3 gives 'Probe 3'.
                    recordsList.add( new Records("Probe " + entry.getKey(), entry.getValue()) );
                }
                // Records from the central unit replace any loaded data.
                fillCharts( recordsList, false );
            }
        } catch (Exception exception) {
            Logger.getLogger( this.getClass().getName() ).log(Level.SEVERE, null, exception);
            showErrorMessage("Problem with communication", "TERA central unit is not responding correctly. Please try again in a few moments.");
        } finally {
            try {
                // always release the serial port
                communication.getSerialPort().closePort();
            } catch (SerialPortException exception) {
                Logger.getLogger( this.getClass().getName() ).log(Level.SEVERE, null, exception);
            }
        }
    }

    /**
     * Lists the mesh addresses reported by the central unit, each with a progress bar from 40 to
     * 100, and keeps the bars updated. A background thread reads the RSSI of each address in an
     * endless loop into AtomicIntegers, and a 50 ms timer copies these values to the bars on the
     * event thread.
     */
    private void showTERASignalStrengthMenuItemActionPerformed(ActionEvent evt) {
        final Communication communication = getTERACommunicator();
        if (communication == null) {
            showErrorMessage("Problem with communication", "Can't connect to the central unit.");
            return;
        }
        
        try {
            byte[] meshAddresses = communication.getAllMeshAddresses();
            final JPanel signalStrengthPanel = new JPanel( new GridBagLayout() );
            GridBagConstraints layoutConstraints = new GridBagConstraints() {
                { ipadx = 10; ipady = 5; }
            };
            JProgressBar[] signalStrengthsProgress = new JProgressBar[meshAddresses.length];
            final AtomicInteger[] signalStrengths = new AtomicInteger[meshAddresses.length];
            for ( int i = 0; i < meshAddresses.length; i++ ) {
                layoutConstraints.gridy = i;
                layoutConstraints.gridx = 0;
                signalStrengthPanel.add( new JLabel("Mesh " + meshAddresses[i]), layoutConstraints );
                layoutConstraints.gridx = 1;
                signalStrengthPanel.add(signalStrengthsProgress[i] = new JProgressBar(40, 100), layoutConstraints);
                // Values start at 0, below the bar minimum of 40, so a bar shows empty until its
                // first reading.
                signalStrengths[i] = new AtomicInteger(0);
            }
            Thread connectionThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        for ( int i = 0; i < meshAddresses.length; i++ ) {
                            try {
                                // A failing read is logged and the loop moves to the next address,
                                // so one address that does not answer does not stop the others.
                                signalStrengths[i].set( communication.readRSSI(meshAddresses[i]) );
                            } catch (Exception exception) {
                                Logger.getLogger( this.getClass().getName() ).log(Level.SEVERE, null, exception);
                            }
                        }
                    }
                }
            });
            
            final Timer progressTimer = new Timer(50, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    for ( int i = 0; i < meshAddresses.length; i++ ) {
                        signalStrengthsProgress[i].setValue( signalStrengths[i].get() );
                    }
                }
            });
            
            connectionThread.start();
            progressTimer.start();
            
            int dialogResult = showCancelDialog("TERA probes signal strength", signalStrengthPanel);
            // Cancel or closing the dialog stops the timer and the reader thread; the port is
            // closed in the finally block.
            if (dialogResult == 0 || dialogResult == -1) {
                progressTimer.stop();
                connectionThread.stop();
            }
        } catch (Exception exception) {
            Logger.getLogger( this.getClass().getName() ).log(Level.SEVERE, null, exception);
            showErrorMessage("Problem with communication", "TERA central unit is not responding correctly. Please try again in a few moments.");
        } finally {
            try {
                // always release the serial port
                communication.getSerialPort().closePort();
            } catch (SerialPortException exception) {
                Logger.getLogger( this.getClass().getName() ).log(Level.SEVERE, null, exception);
            }
        }
    }

    /**
     * Lets the user pick a directory and passes it to data.saveToFile, whose boolean result
     * decides between the error and the success message.
     */
    private void saveToFileMenuItemActionPerformed(ActionEvent evt) {
        if ( data.isEmpty() ) {
            showNoDataLoadedErrorMessage();
            return;
        }
        JFileChooser directoryChooser = new JFileChooser( new File(configuration.getLastDirectory()) ) {
            {
                setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            }
        };
        if ( directoryChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION ) {
            return;
        }
        if ( !data.saveToFile( directoryChooser.getSelectedFile().toPath() ) ) {
            showErrorMessage("Problem with file", "Data could not be saved.");
            return;
        }
        showMessage("Save to file", "Data successfully saved!");
    }

    /**
     * Same progress, cancel and error handling as loadFromTERAMenuItemActionPerformed, but reads
     * spectrum records. After a finished read, a modeless dialog offers to save all spectra or to
     * show the spectra of one chosen probe.
     */
    private void loadSpectrumFromTERAMenuItemActionPerformed(ActionEvent evt) {
        final Communication communication = getTERACommunicator();
        if (communication == null) {
            showErrorMessage("Problem with communication", "Can't connect to the central unit.");
            return;
        }

        try {
            MapEEPROMStatusListener mapStatus = new MapEEPROMStatusListener();
            GetRecordsStatusListener spectraStatus = new GetRecordsStatusListener();


            GetSpectrumRecordsStatusRunnable runnable = new GetSpectrumRecordsStatusRunnable(
                communication, mapStatus, spectraStatus
            );
            
            final Thread communicationThread = new Thread(runnable);
            
            final JLabel statusLabel = new JLabel() { {
                setHorizontalAlignment(JLabel.CENTER);
            } };
            final JProgressBar statusProgressBar = new JProgressBar() { {
                setIndeterminate(true);
            } };
            JPanel statusPanel = new JPanel(new BorderLayout()) {
                {
                    add(statusLabel, BorderLayout.NORTH);
                    add(statusProgressBar, BorderLayout.SOUTH);
                }
            };
            final AtomicBoolean closedByCommunicator = new AtomicBoolean(false);
            
            final AtomicInteger readingCounter = new AtomicInteger(-1);
            final Timer readingTimer = new Timer(75, new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent event ) {
                    if ( readingCounter.get() != spectraStatus.getReadingCounter() ) {
                        readingCounter.set( spectraStatus.getReadingCounter() );
                        statusLabel.setText("Reading record #" + (readingCounter.get() + 1));
                        statusProgressBar.setValue( readingCounter.get() + 1 );
                    }
                    if ( spectraStatus.isReadingFinished() ) {
                        closedByCommunicator.set(true);
                        closeDialog();
                        ((Timer) event.getSource()).stop();
                    }
                }
            });
            
            final AtomicInteger scanningCounter = new AtomicInteger(-1);
            final Timer scanningTimer = new Timer(75, new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent event ) {
                    if ( scanningCounter.get() != mapStatus.getScanningCounter() ) {
                        scanningCounter.set( mapStatus.getScanningCounter() );
                        statusLabel.setText("Scanning item #" + (scanningCounter.get() + 1));
                    }
                    if ( mapStatus.isScanningFinished() ) {
                        statusProgressBar.setIndeterminate(false);
                        statusProgressBar.setMinimum(0);
                        // The bar maximum here is the number of spectrum records found by the
                        // scan.
                        statusProgressBar.setMaximum( mapStatus.getNumberOfSpectrumRecords() );
                        readingTimer.start();
                        ((Timer) event.getSource()).stop();
                    }
                }
            });
            
            
            final Timer errorTimer = new Timer(75, new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent event ) {
                    if (mapStatus.isError() || spectraStatus.isError()) {
                        closeDialog();
                        ((Timer) event.getSource()).stop();
                        showErrorMessage("Problem with communication", "TERA central unit is not responding correctly. Please try again in a few moments.");
                    }
                }
            });
            
            Thread progressThread = new Thread( new Runnable() {
                @Override
                public void run() {
                    scanningTimer.start();
                    errorTimer.start();
                }
            } );

            communicationThread.start();
            progressThread.start();
            
            int dialogResult = showCancelDialog("Loading data from TERA central unit", statusPanel);
            errorTimer.stop();
            if (dialogResult == 0 || dialogResult == -1 && !closedByCommunicator.get()) {
                scanningTimer.stop();
                readingTimer.stop();
                progressThread.stop();
                communicationThread.stop();
            } else {
                // Keys are probe IDs; the combo box lists them in the map's iteration order.
                Map<Integer, ArrayList<SpectrumRecord>> records = runnable.getRecords();
                final JComboBox probeComboBox = new JComboBox();
                for (int probeID : records.keySet() ) {
                    probeComboBox.addItem(probeID);
                }
                
                JButton showSingleSpectrumButton = new JButton("OK!") {
                    {
                        addActionListener( new ShowSingleSpectrumActionListener(RadonViewGraphicalUserInterface.this, probeComboBox, records) );
                    }
                };
                
                JPanel showSpectraPanel = new JPanel() {
                    {
                        add( new JLabel("Show spectra from probe") );
                        add(probeComboBox);
                        add(showSingleSpectrumButton);
                    }
                };
                
                JPanel separatorPanel = new JPanel(new BorderLayout()) { { 
                    add( Box.createVerticalStrut(10), BorderLayout.NORTH);
                    add(new JSeparator(JSeparator.HORIZONTAL), BorderLayout.CENTER);
                    add( Box.createVerticalStrut(5), BorderLayout.SOUTH);
                } };
                
                JButton saveAllSpectraToFile = new JButton("Save all spectra to file!") {
                    {
                        addActionListener( new SaveSpectraToFilesActionListener(RadonViewGraphicalUserInterface.this, records) );
                    }
                };
                JPanel spectraSelectionPanel = new JPanel(new BorderLayout()) {
                    {
                        add(saveAllSpectraToFile, BorderLayout.NORTH);
                        add(separatorPanel, BorderLayout.CENTER);
                        add(showSpectraPanel, BorderLayout.SOUTH);
                        setBorder( BorderFactory.createEmptyBorder(10, 10, 10, 10) );
                    }
                };
                
                // The dialog adds its content, packs and shows itself in its own initializer; no
                // reference to it is kept.
                new JDialog( RadonViewGraphicalUserInterface.this, "Spectra loaded!" ) {
                    {
                        add(spectraSelectionPanel);
                        pack();
                        setVisible(true);
                        setLocationRelativeTo(RadonViewGraphicalUserInterface.this);
                    }
                };
            }
        } catch (Exception exception) {
            Logger.getLogger( this.getClass().getName() ).log(Level.SEVERE, null, exception);
            showErrorMessage("Problem with communication", "TERA central unit is not responding correctly. Please try again in a few moments.");
        } finally {
            try {
                // always release the serial port
                communication.getSerialPort().closePort();
            } catch (SerialPortException exception) {
                Logger.getLogger( this.getClass().getName() ).log(Level.SEVERE, null, exception);
            }
        }
    }

    /**
     * Replaces the current data with files parsed by AlphaGuardParser.
     */
    private void loadFromAlphaGUARDFileMenuItemActionPerformed(ActionEvent evt) {
        fillChartsFromFiles( getRadonFilesFromChooser(), new AlphaGuardParser(), false );
    }

    /**
     * Opens a Nonlinear regression tab and a parameter dialog. The tab charts one probe's values
     * of the chosen kind (radon A, radon A+C or a sum), and NonlinearRegressionActionListener fits
     * them from the initial Ao, Q and k fields into read-only result fields. The tab is dropped if
     * there is no selection, if fewer than three radon values exist, or if the first fit halts.
     */
    private void nonlinearRegressionMenuItemActionPerformed(ActionEvent evt) {
        if ( data.isEmpty() ) {
            showNoDataLoadedErrorMessage();
            return;
        }
        if ( radonTabbedPane.indexOfComponent(nonlinearRegressionPanel) != -1 ) {
            radonTabbedPane.setSelectedComponent(nonlinearRegressionPanel);
            return;
        }
        nonlinearRegressionPanel = new JPanel(new BorderLayout());
        // Remembered so that a Sum tab selected when the menu is used can preselect that sum
        // below.
        Component initiallySelectedTab = radonTabbedPane.getSelectedComponent();
        
        final TimeSeriesChart nonlinearRegressionChart = new TimeSeriesChart( nonlinearRegressionPanel );
        
        // combo box with the type of data to approximate
        final JComboBox typeComboBox = new JComboBox() { {
            setPreferredSize( new Dimension(150, 20) );
        } };
        // Radon types are offered only if the load enabled their status bar boxes, that is, when
        // such values exist; A+C is preselected whenever it is offered.
        if ( radonStatusBar.getRadonACheckBox().isEnabled() ) {
            typeComboBox.addItem("Radon A");
        }
        if ( radonStatusBar.getRadonACCheckBox().isEnabled() ) {
            typeComboBox.addItem("Radon A+C");
            typeComboBox.setSelectedItem("Radon A+C");
        }
        typeComboBox.addItem("Sum 1");
        typeComboBox.addItem("Sum 2");
        typeComboBox.addItem("Sum 3");
        typeComboBox.addItem("Sum 4");
        
        final JComboBox probeComboBox = new JComboBox() { {
            setPreferredSize( new Dimension(150, 20) );
        } };
        // Appends the radon dataset's series keys from index getItemCount() on, so repeated calls
        // add only new probes: with 2 items and 3 series it adds the third.
        final PropertyChangeListener probeNameChangeListener = new PropertyChangeListener() {
            @Override
            public void propertyChange( PropertyChangeEvent event ) {
                // add the probes that are not yet in the combo box
                for ( int i = probeComboBox.getItemCount(); i < radonChart.getDataset().getSeriesCount(); i++ ) {
                    probeComboBox.addItem( radonChart.getDataset().getSeries(i).getKey() );
                }
            }
        };
        // The listener is attached to the property changes of every radon series and run once now
        // to fill the probe list.
        for ( Object seriesObject : radonChart.getDataset().getSeries() ) {
            ((TimeSeries) seriesObject).addPropertyChangeListener(probeNameChangeListener);
        }
        probeNameChangeListener.propertyChange(null);
        
        // prepare a listener which updates the chart with a selected probe and type of data
        final DatasetChangeListener probeChangeListener = new DatasetChangeListener() {
            @Override
            public void datasetChanged( DatasetChangeEvent event ) {
                probeNameChangeListener.propertyChange(null);
                nonlinearRegressionChart.clearDataset();
                for ( Records dataset : data.getRecords() ) {
                    // Only the probe selected in the combo box is charted; the loop stops once it
                    // has been found.
                    if ( !probeComboBox.getSelectedItem().equals( dataset.getName() ) ) {
                        continue;
                    }
                    TimeSeries timeSeries = new TimeSeries( dataset.getName() );
                    for ( Record row : dataset.getRecords() ) {
                        // NonlinearRegression.getValue supplies the row's value for the selected
                        // type; rows for which it returns null are left out.
                        Integer value = NonlinearRegression.getValue(row, typeComboBox);
                        if ( value != null ) {
                            timeSeries.addOrUpdate( new Second( row.getTime() ), value );
                        }
                    }
                    nonlinearRegressionChart.getDataset().addSeries(timeSeries);
                    break;
                }
            }
        };
        // The chart is refilled whenever the dataset of the chart returned by
        // NonlinearRegression.getSourceChart for the initial type changes.
        NonlinearRegression.getSourceChart(this, typeComboBox).getDataset().addChangeListener(probeChangeListener);
        probeChangeListener.datasetChanged(null);
        
        // The chart's selection decides which rows give the initial Ao below; without a selection
        // the method ends.
        DateRange dateRange = nonlinearRegressionChart.getSelectedDateRange();
        if ( dateRange == null ) {
            showErrorMessage("Empty selection", "Data selection is empty.");
            radonTabbedPane.remove(nonlinearRegressionPanel);
            return;
        }
        
        // The initial Ao uses the first three radon A+C values inside the selection from the first
        // loaded probe, falling back to radon A values when fewer than three A+C values exist.
        ArrayList<Integer> regressionData = new ArrayList<>();
        for ( Record row : data.getRecords().get(0).getRecords() ) {
            if ( row.getTime().before( dateRange.getLowerDate() ) || row.getTime().after( dateRange.getUpperDate() ) ) {
                continue;
            }
            if ( row.getRadonAC() != null ) {
                regressionData.add( row.getRadonAC() );
                if ( regressionData.size() == 3 ) {
                    break;
                }
            }
        }
        if ( regressionData.size() < 3 ) {
            regressionData.clear();
            for ( Record row : data.getRecords().get(0).getRecords() ) {
                if ( row.getTime().before( dateRange.getLowerDate() ) || row.getTime().after( dateRange.getUpperDate() ) ) {
                    continue;
                }
                if ( row.getRadon() != null ) {
                    regressionData.add( row.getRadon() );
                    if ( regressionData.size() == 3 ) {
                        break;
                    }
                }
            }
        }
        // Three values are needed because the initial Ao is the average of exactly three.
        if ( regressionData.size() < 3 ) {
            showErrorMessage("Not enough data", "There need to be at least 3 records with radon to approximate.");
            radonTabbedPane.remove(nonlinearRegressionPanel);
            return;
        }
        
        JPanel panel = new JPanel(new GridBagLayout()) {
            {
                setBorder( BorderFactory.createEmptyBorder(5, 10, 10, 10) );
            }
        };
        GridBagConstraints layoutConstraints = new GridBagConstraints() {
            {
                ipadx = 10;
                ipady = 5;
                insets = new Insets(1, 1, 1, 1);
            }
        };
        
        // row counts the GridBag rows from top to bottom; each row++ moves the next control one
        // row down.
        int row = 0;
        
        layoutConstraints.gridy = row++;
        layoutConstraints.gridx = 0;
        layoutConstraints.gridwidth = 2;
        layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(typeComboBox, layoutConstraints);
        layoutConstraints.gridwidth = 1;
        layoutConstraints.fill = GridBagConstraints.NONE;
        
        layoutConstraints.gridy = row++;
        layoutConstraints.gridx = 0;
        layoutConstraints.gridwidth = 2;
        layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(probeComboBox, layoutConstraints);
        layoutConstraints.gridwidth = 1;
        layoutConstraints.fill = GridBagConstraints.NONE;
        
        layoutConstraints.gridy = row++;
        layoutConstraints.gridwidth = 2;
        panel.add( new JLabel(" "), layoutConstraints );
        
        layoutConstraints.gridy = row++;
        layoutConstraints.gridx = 0;
        layoutConstraints.gridwidth = 2;
        panel.add(new JLabel("Initial"), layoutConstraints);
        layoutConstraints.gridwidth = 1;
        
        // The three values are averaged: 100, 110 and 120 give an initial Ao of 110.0.
        double initialAo = ( regressionData.get(0) + regressionData.get(1) + regressionData.get(2) ) / 3.0;
        final JTextField initialAoTextField = new JTextField( Double.toString(initialAo), 8 );
        layoutConstraints.gridy = row++;
        layoutConstraints.gridx = 0;
        panel.add(new JLabel("Ao"), layoutConstraints);
        layoutConstraints.gridx = 1;
        panel.add(initialAoTextField, layoutConstraints);
        
        // Q and k start from fixed values; only Ao is derived from the data.
        final JTextField initialQTextField = new JTextField("50.0", 8);
        layoutConstraints.gridy = row++;
        layoutConstraints.gridx = 0;
        panel.add(new JLabel("Q"), layoutConstraints);
        layoutConstraints.gridx = 1;
        panel.add(initialQTextField, layoutConstraints);
        
        final JTextField initialKTextField = new JTextField("0.3", 8);
        layoutConstraints.gridy = row++;
        layoutConstraints.gridx = 0;
        panel.add(new JLabel("k"), layoutConstraints);
        layoutConstraints.gridx = 1;
        panel.add(initialKTextField, layoutConstraints);
        
        JButton recalculateApproximationButton = new JButton("Recalculate");
        layoutConstraints.gridy = row++;
        layoutConstraints.gridx = 0;
        layoutConstraints.gridwidth = 2;
        layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(recalculateApproximationButton, layoutConstraints);
        layoutConstraints.fill = GridBagConstraints.NONE;
        
        layoutConstraints.gridy = row++;
        layoutConstraints.gridwidth = 2;
        panel.add( new JLabel(" "), layoutConstraints );
        
        layoutConstraints.gridy = row++;
        panel.add(new JLabel("Approximation"), layoutConstraints);
        layoutConstraints.gridwidth = 1;
        
        final JTextField approximationAoTextField = new JTextField(8) { {
            setEditable(false);
        } };
        layoutConstraints.gridy = row++;
        layoutConstraints.gridx = 0;
        panel.add(new JLabel("Ao"), layoutConstraints);
        layoutConstraints.gridx = 1;
        panel.add(approximationAoTextField, layoutConstraints);
        
        final JTextField approximationQTextField = new JTextField(8) { {
            setEditable(false);
        } };
        layoutConstraints.gridy = row++;
        layoutConstraints.gridx = 0;
        panel.add(new JLabel("Q"), layoutConstraints);
        layoutConstraints.gridx = 1;
        panel.add(approximationQTextField, layoutConstraints);
        
        final JTextField approximationKTextField = new JTextField(8) { {
            setEditable(false);
        } };
        layoutConstraints.gridy = row++;
        layoutConstraints.gridx = 0;
        panel.add(new JLabel("k"), layoutConstraints);
        layoutConstraints.gridx = 1;
        panel.add(approximationKTextField, layoutConstraints);
        
        NonlinearRegressionActionListener approximationActionListener = new NonlinearRegressionActionListener(this,
                typeComboBox, probeComboBox, initialAoTextField, initialQTextField, initialKTextField,
                approximationAoTextField, approximationQTextField, approximationKTextField,
                nonlinearRegressionChart);
        // Recalculate reruns the fit with whatever is currently in the initial fields.
        recalculateApproximationButton.addActionListener(approximationActionListener);
        
        // On a type change the chart data are rebuilt, the fit is rerun, the chart is retitled and
        // the axis label becomes Bq / m³ for the radon types or Pulses for the sums.
        ActionListener typeComboBoxActionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                probeChangeListener.datasetChanged(null);
                
                // recalculate the approximation after the dataset is changed
                approximationActionListener.actionPerformed(null);
                
                nonlinearRegressionChart.setTitle("Nonlinear regression (" + typeComboBox.getSelectedItem() + ')');
                
                String label = null;
                switch ( RegressionType.getTypeFromLabel( (String) typeComboBox.getSelectedItem() ) ) {
                    case RADON_A:
                    case RADON_AC:
                        label = "Bq / m³";
                        break;
                    case SUMMATION_1:
                    case SUMMATION_2:
                    case SUMMATION_3:
                    case SUMMATION_4:
                        label = "Pulses";
                        break;
                    default:
                        break;
                }
                nonlinearRegressionChart.getXYPlot().getRangeAxis().setLabel(label);
            }
        };
        
        // If a Sum tab was selected when the menu was used, that sum becomes the preselected type:
        // opening from the Sum 3 tab selects 'Sum 3'.
        if ( initiallySelectedTab != radonPanel ) {
            for ( int i = 1; i <= 4; i++ ) {
                if ( initiallySelectedTab == getSummationPanel(i) ) {
                    typeComboBox.setSelectedItem("Sum " + i);
                    break;
                }
            }
        }
        
        // The listeners are attached after the preselection, so setSelectedItem above does not
        // trigger them; the explicit call below does the first update, exactly once.
        typeComboBox.addActionListener(typeComboBoxActionListener);
        probeComboBox.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // the combo box also fires events while it is empty; there is nothing to show then
                if ( ((JComboBox) event.getSource()).getItemCount() != 0 ) {
                    probeChangeListener.datasetChanged(null);
                    
                    // recalculate the approximation after the dataset is changed
                    approximationActionListener.actionPerformed(null);
                }
            }
        } );
        typeComboBoxActionListener.actionPerformed(null);
        
        // If the first fit halted, the tab is never added and no dialog is shown.
        if ( approximationActionListener.isHalted() ) {
            return;
        }
        
        radonTabbedPane.add("Nonlinear regression", nonlinearRegressionPanel);
        radonTabbedPane.setTabComponentAt( radonTabbedPane.getTabCount() - 1, new CloseableTabTitle(radonTabbedPane) );
        radonTabbedPane.setSelectedComponent(nonlinearRegressionPanel);
        
        // dialog with the regression parameters; closing it closes the regression tab
        JDialog nonlinearRegressionDialog = new JDialog(this, "Nonlinear regression") {
            {
                setResizable(false);
                add(panel);
                pack();
                setVisible(true);
                setLocationRelativeTo(RadonViewGraphicalUserInterface.this);
                // Closing the dialog removes the tab, and the tab change listener below then
                // disposes the dialog.
                addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing( WindowEvent event ) {
                        radonTabbedPane.remove(nonlinearRegressionPanel);
                    }
                });
            }
        };
        // Whenever the tabs change and the regression tab is gone, this selects the matching Sum
        // tab if the type is a sum and that tab is open, otherwise the Radon tab; it then disposes
        // the dialog and removes itself.
        radonTabbedPane.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent event) {
                if ( radonTabbedPane.indexOfComponent(nonlinearRegressionPanel) == -1 ) {
                    JPanel returnPanel = radonPanel;
                    String title = (String) typeComboBox.getSelectedItem();
                    if (title.contains("Sum")) {
                        // The labels are 'Sum 1' to 'Sum 4', so substring(4) is the digit: 'Sum 2'
                        // gives 2.
                        int index = Integer.parseInt( title.substring(4) );
                        if ( radonTabbedPane.indexOfComponent( getSummationPanel(index) ) != -1 ) {
                            returnPanel = getSummationPanel(index);
                        }
                    }
                    radonTabbedPane.setSelectedComponent(returnPanel);
                    nonlinearRegressionDialog.dispose();
                    radonTabbedPane.removeChangeListener(this);
                }
            }
        });
    }

    /**
     * Builds an HTML text with the logo, the version, contact and download links and a disclaimer,
     * shows it in a read-only pane, and opens activated links in the desktop mail client or
     * browser.
     */
    private void aboutRadonViewMenuMouseClicked(MouseEvent evt) {
        // The menu has no items and only reacts to clicks, so its selected look is reset right
        // away.
        aboutRadonViewMenu.setSelected(false);
        
        final StringBuilder infoMessageBuilder = new StringBuilder();
        try {
            URL updateURL = new URL("https://lab.example/radonview");
            // The logo's resource URL is used as the image source, so the HTML pane can load it
            // from the classpath.
            infoMessageBuilder.append( "<center><img src='" + getClass().getResource( "/cz/pellero/images/logo/" + "NRPI.png" ).toURI().toURL().toExternalForm() + "' /></center>" );
            infoMessageBuilder.append( "<center><p style='font-size: 15pt;'>Version " + VERSION + "</p></center>" );
            infoMessageBuilder.append( "<p>Developed by Jan Novak and the Northwind Monitoring Lab (<a href='https://lab.example/'>https://lab.example/</a>)</p>" );
            infoMessageBuilder.append( "<p>For bug reports and feature requests, send me an email: <a href='mailto:developer@radonview.example?subject=RadonView%20" + VERSION + "'>developer@radonview.example</a></p>" );
            infoMessageBuilder.append( "<p>Get the latest version of RadonView here: " + "&nbsp;&nbsp;<a href='" +
                updateURL.toString() + "'>" + updateURL.toString() + "</a></p>" );
            infoMessageBuilder.append("<p style='margin-top: 30px;'>Disclaimer: The software is provided \"as is\", without warranty of any kind, express or implied,"
                    + " including but not limited to the warranties of merchantability, fitness for a particular purpose"
                    + " and noninfringement. In no event shall the authors or copyright holders be liable for any claim, damages"
                    + " or other liability, whether in an action of contract, tort or otherwise, arising from, out of or in"
                    + " connection with the software or the use or other dealings in the software.</p>");
        } catch (MalformedURLException | URISyntaxException exception) {
            // If a URL cannot be built, the text ends with whatever was appended before the
            // failure.
            Logger.getLogger( this.getClass().getName() ).log(Level.WARNING, null, exception);
        }
        final JEditorPane infoMessagePane = new JEditorPane() { {
                setPreferredSize(new Dimension(800, 320));
                setContentType("text/html");
                setEditable(false);
                setOpaque(false);
                // Honouring display properties together with the label font makes the HTML text
                // use the normal UI font.
                putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);
                setFont(new JLabel().getFont());
                setText(infoMessageBuilder.toString());
                addHyperlinkListener( new HyperlinkListener() {
                    @Override
                    public void hyperlinkUpdate( HyperlinkEvent hyperLinkEvent ) {
                        if ( HyperlinkEvent.EventType.ACTIVATED.equals( hyperLinkEvent.getEventType() ) ) {
                            Desktop desktop = Desktop.getDesktop();                            
                            try {
                                URI hyperLink = hyperLinkEvent.getURL().toURI();
                                // The first seven characters separate mailto: links, opened in the
                                // mail client, from all others, opened in the browser.
                                if ( hyperLink.toString().substring(0, 7).equals("mailto:") ) {
                                    desktop.mail(hyperLink);
                                } else {
                                    desktop.browse(hyperLink);
                                }
                            } catch (IOException | URISyntaxException exception) {
                                Logger.getLogger( RadonViewGraphicalUserInterface.class.getName() ).log(Level.WARNING, null, exception);
                            }
                        } }
                } );
            } };
        JOptionPane.showMessageDialog(this, infoMessagePane, "About RadonView", JOptionPane.PLAIN_MESSAGE);
    }

    /**
     * Opens or selects a tab with moving averages of radon A and radon A+C per probe over an
     * interval in hours (24 at first), refilled whenever the radon chart's dataset changes or
     * Recalculate is pressed.
     */
    private void showMovingAverageMenuItemActionPerformed(ActionEvent evt) {
        if ( data.isEmpty() ) {
            showNoDataLoadedErrorMessage();
            return;
        }
        if ( radonTabbedPane.indexOfComponent(movingAveragePanel) != -1 ) {
            radonTabbedPane.setSelectedComponent(movingAveragePanel);
            return;
        }
        movingAveragePanel = new JPanel(new BorderLayout());
        radonTabbedPane.add("Moving average", movingAveragePanel);
        radonTabbedPane.setTabComponentAt( radonTabbedPane.getTabCount() - 1, new CloseableTabTitle(radonTabbedPane) );
        radonTabbedPane.setSelectedComponent(movingAveragePanel);
        
        // Holds the last interval that parsed as an integer; a bad entry leaves it unchanged and
        // shows an error.
        final AtomicInteger lastValidInterval = new AtomicInteger(24);
        final TimeSeriesChart movingAverageChart = new TimeSeriesChart( "Radon moving average", "Bq / m³", movingAveragePanel );
        
        // The dataset indexes follow the layout of the main radon chart.
        final int metadataIndex = RadonChartDataIndex.METADATA.ordinal();
        final int radonAIndex = RadonChartDataIndex.RADON_A.ordinal();
        final int radonACIndex = RadonChartDataIndex.RADON_AC.ordinal();
        
        // set up renderers
        movingAverageChart.getXYPlot().setRenderer( radonAIndex, new LineAndShapeRenderer() {
            {
                setBaseToolTipGenerator( StandardXYToolTipGenerator.getTimeSeriesInstance() );
                setAutoPopulateSeriesStroke(false);
                setBaseStroke(LineStroke.REGULAR_THIN);
            }
        } );
        
        movingAverageChart.getXYPlot().setRenderer( radonACIndex, new LineAndShapeRenderer() {
            {
                setBaseToolTipGenerator( StandardXYToolTipGenerator.getTimeSeriesInstance() );
                setAutoPopulateSeriesStroke(false);
                setBaseStroke(LineStroke.REGULAR);
            }
        } );
        
        final DatasetChangeListener radonDatasetChangeListener = new DatasetChangeListener() {
            @Override
            public void datasetChanged( DatasetChangeEvent event ) {
                // Every rebuild starts from empty collections at both radon indexes.
                movingAverageChart.clearDataset();
                movingAverageChart.setDataset( radonAIndex, new TimeSeriesCollection() );
                movingAverageChart.setDataset( radonACIndex, new TimeSeriesCollection() );
                
                for ( Records records : data.getRecords() ) {
                    TimeSeries timeSeriesA = new TimeSeries( records.getName() );
                    TimeSeries timeSeriesAC = new TimeSeries( records.getName() );
                    for ( Record row : records.getRecords() ) {
                        if ( row.getRadon() != null ) {
                            timeSeriesA.addOrUpdate( new Second( row.getTime() ), row.getRadon() );
                        }
                        if ( row.getRadonAC() != null ) {
                            timeSeriesAC.addOrUpdate( new Second( row.getTime() ), row.getRadonAC() );
                        }
                    }
                    // The METADATA dataset gets an empty series per probe, as on the main radon
                    // chart.
                    movingAverageChart.getDataset(metadataIndex).addSeries(new TimeSeries( records.getName() ));
                    // Hours are turned into one-second periods: 24 h gives 24·60·60 = 86400
                    // periods, and 6 h gives 21600.
                    movingAverageChart.getDataset(radonAIndex).addSeries(
                        MovingAverage.createMovingAverage(
                            timeSeriesA, records.getName(),
                            lastValidInterval.get() * 60 * 60, 0
                        )
                    );
                    movingAverageChart.getDataset(radonACIndex).addSeries(
                        MovingAverage.createMovingAverage(
                            timeSeriesAC, records.getName(),
                            lastValidInterval.get() * 60 * 60, 0
                        )
                    );
                }
            }
        };
        radonChart.getDataset().addChangeListener(radonDatasetChangeListener);
        
        final JTextField intervalTextField = new JTextField( "24", 3 );
        JButton recalculateButton = new JButton("Recalculate") {
            {
                addActionListener( new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent actionEvent) {
                        try {
                            // Integer.parseInt rejects entries such as '1.5' or a blank field,
                            // which end in the error message; a valid value is stored before the
                            // rebuild.
                            lastValidInterval.set( Integer.parseInt( intervalTextField.getText() ) );
                            radonDatasetChangeListener.datasetChanged(null);
                        } catch (NumberFormatException exception) {
                            showErrorMessage("Interval format is not valid.", "Interval value have to be an integer.");
                        }
                    }
                } );
            } };
        JPanel setIntervalPanel = new JPanel() {
            {
                setBorder( BorderFactory.createEmptyBorder(-5, 4, -5, 0) );
                add(new JLabel("Interval:"));
                add(intervalTextField);
                add(new JLabel("hours"));
                add(recalculateButton);
            } };
        
        JPanel panel = new JPanel(new BorderLayout()) {
            {
                setBorder( BorderFactory.createEmptyBorder(5, 0, 5, 5) );
                add(setIntervalPanel, BorderLayout.WEST);
            } };
        
        movingAveragePanel.add(panel, BorderLayout.SOUTH);
        radonDatasetChangeListener.datasetChanged(null);
    }

    /**
     * Shows or hides every probe on the radon chart by setting series visibility on the METADATA
     * renderer, then lets the status bar redraw the charts.
     */
    void setVisibilityOfAllRadonSeries(boolean setVisible) {
        if ( data.isEmpty() ) {
            showNoDataLoadedErrorMessage();
            return;
        }
        TimeSeriesPlot plot = radonChart.getXYPlot();
        XYItemRenderer metadataRenderer = plot.getRenderer( RadonChartDataIndex.METADATA.ordinal() );
        // The METADATA dataset holds one series per probe, so index i addresses the i-th probe.
        for ( int i = 0; i < radonChart.getDataset().getSeriesCount(); i++ ) {
            // the metadata renderer holds the visibility of each probe
            metadataRenderer.setSeriesVisible(i, setVisible);
        }
        radonStatusBar.redrawCharts();
    }
    
    private void chartsRadonHideAllProbesMenuItemActionPerformed(ActionEvent evt) {
        setVisibilityOfAllRadonSeries(false);
    }

    private void chartsRadonShowAllProbesMenuItemActionPerformed(ActionEvent evt) {
        setVisibilityOfAllRadonSeries(true);
    }

    /**
     * Ends the JVM directly with status 0.
     */
    private void exitMenuItemActionPerformed(ActionEvent evt) {
        System.exit(0);
    }

    private void addFromRadim3AFileMenuItemActionPerformed(ActionEvent evt) {
        fillChartsFromFiles( getRadonFilesFromChooser(), new Radim3AParser(), true );
    }

    private void addFromAlphaGUARDFileMenuItemActionPerformed(ActionEvent evt) {
        fillChartsFromFiles( getRadonFilesFromChooser(), new AlphaGuardParser(), true );
    }

    /**
     * Returns the hours from first to current at whole-second resolution: 90 minutes gives 1.5,
     * and 3630.9 s gives 3630 / 3600 ≈ 1.0083; the result is negative when current comes before
     * first.
     */
    public static double getTime(Date first, Date current) {
        long diff = current.getTime() - first.getTime();
        return TimeUnit.MILLISECONDS.toSeconds(diff) / 3600.0;
    }
    
    /**
     * Menu, panel and layout fields assigned in initComponents.
     */
    private JMenuItem addFromAlphaGUARDFileMenuItem;
    private JMenuItem addFromFileMenuItem;
    private JMenuItem addFromRadim3AFileMenuItem;
    private JMenu alphaGUARDMenu;
    private JMenuItem alignProbeInternalFramesMenuItem;
    private JMenu aboutRadonViewMenu;
    private JMenuItem changeProbeNamesMenuItem;
    private JMenu chartsMenu;
    private JMenuItem chartsRadonHideAllProbesMenuItem;
    private JMenuItem chartsRadonShowAllProbesMenuItem;
    private JMenu chartsRadonSubMenu;
    private JMenu dataMenu;
    private JPopupMenu.Separator dataMenuSeparator;
    private JMenuItem exitMenuItem;
    private JMenuItem loadFromAlphaGUARDFileMenuItem;
    private JMenuItem loadFromRadim3AFileMenuItem;
    private JMenuItem loadFromTERAMenuItem;
    private JMenuItem loadFromFileMenuItem;
    private JMenuItem loadSpectrumFromFileMenuItem;
    private JMenuItem loadSpectrumFromTERAMenuItem;
    private JMenuBar mainMenuBar;
    private JMenuItem nonlinearRegressionMenuItem;
    private JMenu probeWindowsSubMenu;
    private JDesktopPane probesDesktopPane;
    private JMenu radim3AMenu;
    private JTabbedPane radonTabbedPane;
    private JMenu reportsMenu;
    private JMenuItem resetRangesMenuItem;
    private JMenuItem saveToFileMenuItem;
    private JMenuItem setDomainRangeMenuItem;
    private JMenuItem showAbsoluteHumidityMenuItem;
    private JMenuItem showHighVoltageMenuItem;
    private JMenuItem showMovingAverageMenuItem;
    private JMenu showChartMenu;
    private JMenuItem showAllSummationsMenuItem;
    private JMenuItem showSummationOfSummationsMenuItem;
    private JMenuItem showSummation4MenuItem;
    private JMenuItem showSummation3MenuItem;
    private JMenuItem showSummation1MenuItem;
    private JMenuItem showSummation2MenuItem;
    private JMenu showSummationMenu;
    private JMenuItem showTERASignalStrengthMenuItem;
    private JMenu spectraSubMenu;
    private JMenuItem workplaceMenuItem;
    private JCheckBoxMenuItem toggleShapesMenuItem;
    private JCheckBoxMenuItem toggleSplineInterpolationMenuItem;
    private JMenu toolsMenu;
    private JPanel humidityPanel;
    private JPanel temperaturePanel;
    private JPanel radonPanel;
    /**
     * spectrumPanel and the optional tab panels below stay null until their tab is first opened;
     * indexOfComponent(null) returns -1, so the 'already open' checks work before then.
     */
    private JPanel spectrumPanel;
    private JPanel highVoltagePanel;
    private JPanel absoluteHumidityPanel;
    private JPanel nonlinearRegressionPanel;
    private JPanel allSummationsPanel;
    private JPanel summationOfSummationsPanel;
    private JPanel movingAveragePanel;
    
    /**
     * Main method which configures log manager, sets up look and feel and changes locale to English and
     * starts the program.
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        final Configuration configuration = new Configuration();
        // A null level switches logging off by resetting the LogManager; otherwise the root logger
        // and its first handler get the configured level.
        Level loggingLevel = configuration.getLoggingLevel();
        if ( loggingLevel == null ) {
            LogManager.getLogManager().reset();
        } else {
            Logger.getLogger("").setLevel(loggingLevel);
            // The handler array is indexed at 0, which expects the root logger to have a handler,
            // as the default logging configuration provides a console handler.
            Logger.getLogger("").getHandlers()[0].setLevel(loggingLevel);
        }
        
        try {
            // The cross-platform look and feel is set before any component is created; a failure
            // is only logged and the default look stays.
            UIManager.setLookAndFeel( UIManager.getCrossPlatformLookAndFeelClassName() );
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException exception) {
            Logger.getLogger(RadonViewGraphicalUserInterface.class.getName()).log(Level.SEVERE, null, exception);
        }
        
        // Swing's built-in texts and locale-dependent formats created later use English.
        Locale.setDefault(Locale.ENGLISH);
        
        /* Create and display the form */
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // The window is created and shown on the event dispatch thread, with the
                // configuration read above, so logging and the window use one Configuration
                // instance.
                final RadonViewGraphicalUserInterface userInterface = new RadonViewGraphicalUserInterface(configuration);
                userInterface.setVisible(true);
                userInterface.setLocationRelativeTo(null);
            }
        });
    }
}
