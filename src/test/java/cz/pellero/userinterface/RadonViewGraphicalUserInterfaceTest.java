/*
 * Drives the main window through its getters: it loads synthetic probes with fillCharts, clicks
 * legend entries, menu items and labels, and checks datasets, renderers, internal frames and
 * dialog contents. Each test gets a new window from start, and close disposes it. Modal dialogs
 * are handled by closeDialogs, which runs an action on the event thread while the test thread
 * polls for shown dialogs, records their titles, hands them to the test and disposes them so the
 * action can return. Further tests cover spectrum files, saving spectra, workplace schedule checks
 * and the nonlinear regression listener.
 */
package cz.pellero.userinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cz.pellero.charts.LineAndShapeRenderer;
import cz.pellero.charts.LineStroke;
import cz.pellero.charts.RadonChartMouseListener;
import cz.pellero.charts.SplineRenderer;
import cz.pellero.communication.eeprom.SpectrumRecord;
import cz.pellero.math.regression.NonlinearRegressionActionListener;
import cz.pellero.model.radon.Record;
import cz.pellero.model.radon.Records;
import cz.pellero.parsers.TERAParser;
import cz.pellero.userinterface.radon.RadonChartDataIndex;
import cz.pellero.userinterface.spectrum.SaveSpectraToFilesActionListener;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.entity.LegendItemEntity;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.time.DateRange;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RadonViewGraphicalUserInterfaceTest {

    /** Monday 2 November 2026, 08:00 UTC. */
    static final long START = 1793606400000L;

    RadonViewGraphicalUserInterface gui;

    @Before
    public void start() {
        gui = new RadonViewGraphicalUserInterface();
    }

    @After
    public void close() {
        // Disposing matters because Window.getWindows lists every window still alive, and a
        // leftover one could be picked up by a later closeDialogs scan.
        gui.dispose();
    }

    /**
     * Builds one hourly record per value, starting at START, with radon AC rounded to an integer.
     * The cast applies before the division, so summation n is (int) value / 10 * n; 200 gives 20,
     * 40, 60, 80. Temperature rises by one per hour from 20.
     */
    static Records probe(String name, double... radonAC) {
        List<Record> records = new ArrayList<>();
        for (int i = 0; i < radonAC.length; i++) {
            Record record = new Record();
            record.setTime(new Date(START + i * 3600000L));
            record.setRadonAC((int) Math.round(radonAC[i]));
            for (int sum = 1; sum <= 4; sum++) {
                record.setSummation(sum, (int) radonAC[i] / 10 * sum);
            }
            record.setTemperature(20 + i);
            record.setHumidity(50);
            record.setHighVoltage(100);
            records.add(record);
        }
        return new Records(name, records);
    }

    /**
     * Searches the component tree depth-first and returns matches in traversal order, which is why
     * tests pick results by index.
     */
    static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(find((Container) component, type));
            }
        }
        return found;
    }

    /**
     * Runs the action on the event thread, hands each dialog it opens to inspect, then closes the dialog.
     *
     * @return titles of the dialogs
     */
    static List<String> closeDialogs(Runnable action, Consumer<JDialog> inspect) throws Exception {
        List<String> titles = new ArrayList<>();
        AtomicBoolean done = new AtomicBoolean();
        // invokeLater keeps the action on the event thread, where a modal dialog blocks it while
        // this thread keeps polling. done is set in finally so the polling also stops if the
        // action throws.
        SwingUtilities.invokeLater(() -> {
            try {
                action.run();
            } finally {
                done.set(true);
            }
        });
        // Polls every 50 ms for up to 30 seconds until the action returns. invokeAndWait still
        // runs while a modal dialog is open because that dialog keeps pumping events, and
        // disposing the dialog lets the blocked action continue.
        for (long end = System.currentTimeMillis() + 30000; !done.get() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    SwingUtilities.invokeAndWait(() -> {
                        titles.add(((JDialog) window).getTitle());
                        inspect.accept((JDialog) window);
                        window.dispose();
                    });
                }
            }
        }
        // Fails the test if the action is still blocked after 30 seconds, for example by a dialog
        // that was never shown to the scan.
        assertTrue(done.get());
        return titles;
    }

    void clickLegend(String probe) {
        // Expects exactly one chart mouse listener, of the RadonChartMouseListener type. It builds
        // a legend entity keyed by the probe name with an empty rectangle and calls
        // chartMouseClicked directly, as if that legend item had been clicked.
        ChartMouseListener[] listeners = (ChartMouseListener[]) gui.getRadonChart().getPanel().getListeners(ChartMouseListener.class);
        assertEquals(1, listeners.length);
        assertTrue(listeners[0] instanceof RadonChartMouseListener);
        LegendItemEntity entity = new LegendItemEntity(new Rectangle());
        entity.setSeriesKey(probe);
        listeners[0].chartMouseClicked(new ChartMouseEvent(gui.getRadonChart().getChart(),
                new MouseEvent(gui, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false), entity));
    }

    boolean visible(RadonChartDataIndex index, int probe) {
        // Each dataset uses the renderer at the ordinal of its RadonChartDataIndex, and probe is
        // the series index within it.
        return gui.getRadonChart().getXYPlot().getRenderer(index.ordinal()).isSeriesVisible(probe);
    }

    @Test
    public void mainWindowHasItsMenusAndTabs() {
        List<String> menus = new ArrayList<>();
        for (int i = 0; i < gui.getJMenuBar().getMenuCount(); i++) {
            // JMenuBar.getMenu returns null for a bar component that is not a JMenu, so such
            // entries are skipped.
            if (gui.getJMenuBar().getMenu(i) != null) {
                menus.add(gui.getJMenuBar().getMenu(i).getText());
            }
        }
        JTabbedPane tabs = find(gui.getContentPane(), JTabbedPane.class).get(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTitleAt(i));
        }

        assertEquals(Arrays.asList("Data", "Charts", "Reports", "Tools", "About RadonView"), menus);
        assertEquals(Arrays.asList("Radon", "Temperature", "Humidity", "Probes"), titles);
    }

    @Test
    public void legendHasAnItemPerProbeAndAClickHidesThenShowsTheProbeInEveryShownDataset() {
        // false replaces the loaded data. Showing temperature lets the test check that a legend
        // click also reaches a second dataset.
        gui.fillCharts(Arrays.asList(probe("Cellar", 100, 200), probe("Kitchen", 300, 400)), false);
        gui.getRadonStatusBar().getTemperatureCheckBox().doClick();

        LegendItemCollection legend = gui.getRadonChart().getXYPlot().getLegendItems();
        // There is one legend item per probe, not per shown dataset, even with temperature on.
        assertEquals(2, legend.getItemCount());
        assertEquals("Kitchen", legend.get(1).getLabel());

        // The first click hides Kitchen (series 1) in every shown dataset but leaves Cellar
        // visible. The second click shows it again.
        clickLegend("Kitchen");
        assertFalse(visible(RadonChartDataIndex.RADON_AC, 1));
        assertFalse(visible(RadonChartDataIndex.TEMPERATURE, 1));
        assertTrue(visible(RadonChartDataIndex.RADON_AC, 0));

        clickLegend("Kitchen");
        assertTrue(visible(RadonChartDataIndex.RADON_AC, 1));
        assertTrue(visible(RadonChartDataIndex.TEMPERATURE, 1));
    }

    @Test
    public void splineInterpolationKeepsVisibilityAndStrokes() {
        gui.fillCharts(Arrays.asList(probe("Cellar", 100, 200, 150), probe("Kitchen", 300, 400, 350)), false);
        clickLegend("Kitchen");
        // The second item of the Charts menu toggles between spline and line-and-shape renderers.
        JMenuItem spline = (JMenuItem) gui.getJMenuBar().getMenu(1).getMenuComponent(1);

        spline.doClick();
        XYPlot plot = gui.getRadonChart().getXYPlot();
        assertTrue(plot.getRenderer(RadonChartDataIndex.RADON_AC.ordinal()) instanceof SplineRenderer);
        // Radon keeps the regular stroke and temperature the dotted one after the renderers are
        // replaced. Kitchen, hidden before the switch, stays hidden.
        assertSame(LineStroke.REGULAR, ((SplineRenderer) plot.getRenderer(RadonChartDataIndex.RADON_AC.ordinal())).getBaseStroke());
        assertSame(LineStroke.DOTTED, ((SplineRenderer) plot.getRenderer(RadonChartDataIndex.TEMPERATURE.ordinal())).getBaseStroke());
        assertFalse(visible(RadonChartDataIndex.RADON_AC, 1));
        assertTrue(visible(RadonChartDataIndex.RADON_AC, 0));

        spline.doClick();
        assertTrue(plot.getRenderer(RadonChartDataIndex.RADON_AC.ordinal()) instanceof LineAndShapeRenderer);
        assertFalse(visible(RadonChartDataIndex.RADON_AC, 1));
    }

    @Test
    public void addKeepsLoadedProbesAndNumbersAClashingName() {
        gui.fillCharts(Arrays.asList(probe("Cellar", 100, 200)), false);
        // true adds to the loaded probes. A name already in use gets the suffix " (1)", and its AC
        // value at START plus one hour is 400.
        gui.fillCharts(Arrays.asList(probe("Cellar", 300, 400)), true);

        assertEquals("Cellar", gui.getRadonChart().getDataset().getSeries(0).getKey());
        assertEquals("Cellar (1)", gui.getRadonChart().getDataset().getSeries(1).getKey());
        assertEquals(400, gui.getRadonChart().getDataset(RadonChartDataIndex.RADON_AC.ordinal()).getSeries("Cellar (1)")
                .getValue(new Second(new Date(START + 3600000L))).intValue());
    }

    @Test
    public void radonChartDomainAndSelectedRangeSpanTheRecordsOfProbesWithRadonAOnlyAndWithRadonAC() {
        Records records = probe("Attic", 100, 200, 300);
        // Moves each value from AC to radon A and shifts it by one hour, so Attic spans START+1h
        // to START+3h. The maximum may differ by under a second, hence the tolerance of 999 ms.
        for (Record record : records.getRecords()) {
            record.setTime(new Date(record.getTime().getTime() + 3600000L));
            record.setRadon(record.getRadonAC());
            record.setRadonAC(null);
        }
        gui.fillCharts(Arrays.asList(records), false);

        assertEquals(new Date(START + 3600000L), gui.getRadonChart().getDomainMinimum());
        assertEquals(START + 3 * 3600000L, gui.getRadonChart().getDomainMaximum().getTime(), 999);

        // Adding Cellar, which runs from START to START+4h, must widen the selected range to cover
        // both probes.
        gui.fillCharts(Arrays.asList(probe("Cellar", 100, 200, 300, 400, 500)), true);
        assertEquals(new DateRange(START, START + 4 * 3600000L), gui.getRadonChart().getSelectedDateRange());

        // The axis now reaches START+4.5h (9 × 1800000 ms), but the expected selected range still
        // ends at the last record, START+4h.
        gui.getRadonChart().getXYPlot().getDomainAxis().setRange(new DateRange(START + 2 * 3600000L, START + 9 * 1800000L));
        assertEquals(new DateRange(START + 2 * 3600000L, START + 4 * 3600000L), gui.getRadonChart().getSelectedDateRange());
    }

    @Test
    public void dateRangeLabelOpensTheRangeDialogAlsoWhenTheAxisShowsNoData() throws Exception {
        gui.fillCharts(Arrays.asList(probe("Cellar", 100, 200)), false);
        // Moves the axis to a day after the data, START+24h to START+25h, where no record lies.
        gui.getRadonChart().getXYPlot().getDomainAxis().setRange(new DateRange(START + 86400000L, START + 90000000L));
        JLabel label = gui.getRadonStatusBar().getDateRangeLabel();

        // The click is dispatched through closeDialogs so the modal range dialog can be found and
        // closed.
        assertEquals(Arrays.asList("Change date range"), closeDialogs(() -> label.dispatchEvent(
                new MouseEvent(label, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)), dialog -> { }));
    }

    @Test
    public void aligningProbeFramesArrangesEveryFrameThatIsNotMinimised() throws Exception {
        JDesktopPane desktop = find(gui.getContentPane(), JDesktopPane.class).get(0);
        // on the event thread, so that no layout of the window resizes the desktop in between
        SwingUtilities.invokeAndWait(() -> {
            // A width of 900 gives three columns of 300. Each frame keeps its own position in the
            // check, so only its size is compared.
            desktop.setSize(900, 625);
            gui.fillCharts(Arrays.asList(probe("Cellar", 100, 200)), false);
            try {
                // Minimising one frame of the first load means the arrangement must leave it out.
                // setIcon can be vetoed, and the checked exception is rethrown unchecked because
                // the lambda cannot declare it.
                desktop.getAllFrames()[0].setIcon(true);
            } catch (PropertyVetoException exception) {
                throw new IllegalStateException(exception);
            }

            // Adding Kitchen opens more frames and rearranges the desktop.
            gui.fillCharts(Arrays.asList(probe("Kitchen", 300, 400)), true);

            // five frames are open: two rows of three columns
            assertEquals(6, desktop.getAllFrames().length);
            for (JInternalFrame frame : desktop.getAllFrames()) {
                if (!frame.isIcon()) {
                    assertEquals(frame.getTitle(), new Rectangle(frame.getX(), frame.getY(), 300, 300), frame.getBounds());
                }
            }
        });
    }

    @Test
    public void fileInTheWrongFormatGivesItsMessages() throws Exception {
        // The second line is not a TERA record, so the parser fails on it.
        InputStream broken = new ByteArrayInputStream("header\nnot a record\n".getBytes(StandardCharsets.ISO_8859_1));

        List<String> titles = closeDialogs(() -> gui.fillCharts(new String[] {"Broken"}, new InputStream[] {broken},
                new TERAParser(), false), dialog -> { });

        // The dialogs must appear in this order, one for the bad file and one because no file was
        // left, and nothing may be loaded.
        assertEquals(Arrays.asList("Wrong format", "No valid files"), titles);
        assertTrue(gui.getDataset().isEmpty());
    }

    @Test
    public void radonStatisticsCoverTheSelectedRange() throws Exception {
        gui.fillCharts(Arrays.asList(probe("Cellar", 100, 200, 900)), false);
        // The axis runs from one minute before START to one minute after START+1h, so only 100 and
        // 200 fall inside and 900 is left out.
        gui.getRadonChart().getXYPlot().getDomainAxis().setRange(new DateRange(START - 60000, START + 3660000));
        List<Object> row = new ArrayList<>();

        closeDialogs(gui::showRadonStatistics, dialog -> {
            JTable table = find(dialog, JTable.class).get(0);
            for (int column = 0; column < table.getColumnCount(); column++) {
                row.add(table.getValueAt(0, column));
            }
        });

        // Cells are strings. For 100 and 200 the row holds 100, 200 and the mean 150, and 71
        // matches their sample standard deviation of 70.7, rounded.
        assertEquals(Arrays.asList("Cellar (A+C)", "100", "200", "150", "71"), row);
    }

    @Test
    public void spectrumFilesOfEachFormatFillTheSpectrumChart() throws Exception {
        StringBuilder counts = new StringBuilder();
        for (int channel = 1; channel <= 96; channel++) {
            // Channel n holds 2n, so channel 2 of the 96-channel files is 4.
            counts.append('\t').append(channel * 2);
        }
        // Four layouts: channels as rows with one column per time; times as rows with one column
        // per channel; RTI records with a measurement time and 96 channels; and RTI records with
        // date and time and 96 channels.
        String[] files = {
            "channel\t02.11.2026 12:00\t02.11.2026 08:00\n1\t6\t5\n2\t8\t7\n",
            "time \\ channel\t1\t2\n02.11.2026 12:00\t6\t8\n02.11.2026 08:00\t5\t7\n",
            "record\tRTI\tt.meas\tch[1]\n1\t02.11.2026 08:00\t240" + counts + "\n",
            "RTI\tdate\n1\t02.11.2026\t08:00" + counts + "\n"
        };
        int[] seriesCounts = {2, 2, 1, 1};
        for (int i = 0; i < files.length; i++) {
            File file = File.createTempFile("spectrum", ".tab");
            Files.write(file.toPath(), files[i].getBytes(StandardCharsets.ISO_8859_1));

            gui.fillSpectrumChartFromFile(file, true);

            XYSeriesCollection spectra = gui.getSpectrumDataset();
            assertEquals(files[i], seriesCounts[i], spectra.getSeriesCount());
            int last = spectra.getSeriesCount() - 1;
            assertEquals("02.11.2026 08:00", spectra.getSeries(last).getKey());
            // In every layout, the last series must be the 08:00 spectrum. getY(1) is channel 2: 7
            // in the two small tables, 4 in the 96-channel files.
            assertEquals(files[i], i < 2 ? 7 : 4, spectra.getSeries(last).getY(1).intValue());
        }
    }

    @Test
    public void savingSpectraToADirectoryThatCannotBeWrittenReportsTheFailure() throws Exception {
        Map<Integer, ArrayList<SpectrumRecord>> records = new HashMap<>();
        records.put(2, new ArrayList<>(Arrays.asList(new SpectrumRecord(2, new int[96]))));
        // A subdirectory that does not exist inside a new temporary directory, so writing into it
        // must fail.
        File missing = new File(Files.createTempDirectory("spectra").toFile(), "missing");
        SaveSpectraToFilesActionListener listener = new SaveSpectraToFilesActionListener(gui, records);

        List<String> titles = closeDialogs(() -> listener.actionPerformed(null), dialog -> {
            // Only the "Save" dialog holds a file chooser. Approving the missing directory there
            // leads to the second dialog.
            for (JFileChooser chooser : find(dialog, JFileChooser.class)) {
                chooser.setSelectedFile(missing);
                chooser.approveSelection();
            }
        });

        assertEquals(Arrays.asList("Save", "Problem with file"), titles);
    }

    @Test
    public void workplaceScheduleRefusesAWrongTimeAndAStartAfterItsEnd() {
        // Fields are taken in traversal order. The untouched form passes, "25:00" is not a valid
        // time, and a well-formed "07:00" is still refused, which is the start-after-end case
        // named by the test.
        WorkplaceReportPanel panel = new WorkplaceReportPanel("Cellar");
        List<JTextField> times = find(panel, JTextField.class);
        assertTrue(panel.validateForm());

        times.get(1).setText("25:00");
        assertFalse(panel.validateForm());

        times.get(1).setText("07:00");
        assertFalse(panel.validateForm());

        // a Saturday time is not checked while Saturday is left out
        times.get(1).setText("16:00");
        times.get(10).setText("wrong");
        assertTrue(panel.validateForm());
    }

    /**
     * Builds a listener over the Room probe with its radon AC values on a separate chart. The
     * first three fields hold the start values, and the last three receive the fitted A0, Q and k.
     */
    NonlinearRegressionActionListener regression(JTextField[] fields) {
        gui.getRadonStatusBar().getRadonACCheckBox().setEnabled(true);
        JComboBox<String> type = new JComboBox<>(new String[] {"Radon A+C", "Sum 1"});
        JComboBox<String> probe = new JComboBox<>(new String[] {"Room"});
        cz.pellero.charts.TimeSeriesChart chart = new cz.pellero.charts.TimeSeriesChart(new JPanel());
        TimeSeries series = new TimeSeries("Room");
        for (Record record : gui.getDataset().getRecords("Room")) {
            series.add(new Second(record.getTime()), record.getRadonAC());
        }
        chart.getDataset().addSeries(series);
        return new NonlinearRegressionActionListener(gui, type, probe, fields[0], fields[1], fields[2], fields[3],
                fields[4], fields[5], chart);
    }

    @Test
    public void regressionFitsAo_Q_kBackAndRefusesANonNumberAndReportsAFailedSolver() throws Exception {
        double[] values = new double[48];
        for (int t = 0; t < values.length; t++) {
            // The values follow A(t) = A0·e^(−kt) + Q/k·(1 − e^(−kt)) with A0 = 1000, Q = 60 and k
            // = 0.2. probe rounds them to integers, so the fit can only come near these numbers,
            // hence the tolerances.
            values[t] = 1000 * Math.exp(-0.2 * t) + 60 / 0.2 * (1 - Math.exp(-0.2 * t));
        }
        gui.fillCharts(Arrays.asList(probe("Room", values)), false);
        JTextField[] fields = {new JTextField("900"), new JTextField("50.0"), new JTextField("0.3"),
            new JTextField(), new JTextField(), new JTextField()};

        regression(fields).actionPerformed(null);

        assertEquals(1000, Double.parseDouble(fields[3].getText()), 2);
        assertEquals(60, Double.parseDouble(fields[4].getText()), 0.5);
        assertEquals(0.2, Double.parseDouble(fields[5].getText()), 0.002);

        // A start value that is not a number must give one dialog, leave the output fields empty
        // and keep the loaded data.
        JTextField[] wrong = {new JTextField("many"), new JTextField("50.0"), new JTextField("0.3"),
            new JTextField(), new JTextField(), new JTextField()};
        NonlinearRegressionActionListener listener = regression(wrong);
        assertEquals(Arrays.asList("Wrong number format!"), closeDialogs(() -> listener.actionPerformed(null), dialog -> { }));
        assertEquals("", wrong[3].getText());
        assertNotNull(gui.getDataset().getRecords("Room"));

        // Starting with k = 0 must end in the failure dialog, with no result written.
        JTextField[] failing = {new JTextField("900"), new JTextField("50.0"), new JTextField("0"),
            new JTextField(), new JTextField(), new JTextField()};
        NonlinearRegressionActionListener failed = regression(failing);
        assertEquals(Arrays.asList("Nonlinear regression failed"), closeDialogs(() -> failed.actionPerformed(null), dialog -> { }));
        assertEquals("", failing[3].getText());
    }
}
