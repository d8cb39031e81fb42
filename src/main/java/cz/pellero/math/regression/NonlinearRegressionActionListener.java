/*
 * Fits an exponential approach model, A(t) = Ao·e^(−kt) + Q/k·(1 − e^(−kt)), to the selected
 * probe's records inside the chart's selected date range when the action fires. The handler
 * gathers the matching records and reads three starting guesses from text fields. It runs the
 * solver with ExponentialGradientFunction, writes the fitted Ao, Q and k back to the result fields
 * and plots the fitted curve as a dotted extra series on the same chart. Failures show an error
 * through the user interface, and all of them except unparsable input set the halted flag that
 * callers read through isHalted.
 */
package cz.pellero.math.regression;

import cz.pellero.charts.LineAndShapeRenderer;
import cz.pellero.charts.LineStroke;
import cz.pellero.charts.TimeSeriesChart;
import cz.pellero.model.radon.Record;
import cz.pellero.model.radon.Records;
import cz.pellero.userinterface.RadonViewGraphicalUserInterface;
import cz.pellero.utility.Time;
import cz.pellero.utility.logging.Level;

import edu.rit.numeric.NonLinearLeastSquares;
import edu.rit.numeric.TooManyIterationsException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.data.time.DateRange;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

public class NonlinearRegressionActionListener implements ActionListener {
	/**
	 * Set only by halt and not cleared anywhere in the shown code, so it reports whether any run
	 * so far has stopped early.
	 */
	boolean halted = false;
	RadonViewGraphicalUserInterface source;
	JComboBox typeComboBox, probeComboBox;
	JTextField initialAoTextField, initialQTextField, initialKTextField, approximationAoTextField,
			approximationQTextField, approximationKTextField;
	TimeSeriesChart chart;

	public NonlinearRegressionActionListener(RadonViewGraphicalUserInterface source, JComboBox typeComboBox,
			JComboBox probeComboBox, JTextField initialAoTextField, JTextField initialQTextField,
			JTextField initialKTextField, JTextField approximationAoTextField, JTextField approximationQTextField,
			JTextField approximationKTextField, TimeSeriesChart chart) {
		this.source = source;
		this.typeComboBox = typeComboBox;
		this.probeComboBox = probeComboBox;
		this.initialAoTextField = initialAoTextField;
		this.initialQTextField = initialQTextField;
		this.initialKTextField = initialKTextField;
		this.approximationAoTextField = approximationAoTextField;
		this.approximationQTextField = approximationQTextField;
		this.approximationKTextField = approximationKTextField;
		this.chart = chart;
	}

	public boolean isHalted() {
		return halted;
	}

	private void halt(String title, String message) {
		source.showErrorMessage(title, message);
		halted = true;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// A null range means nothing is selected on the chart, so there is nothing to fit.
		DateRange range = chart.getSelectedDateRange();
		if (range == null) {
			halt("Empty selection", "Data selection is empty.");
			return;
		}

		ArrayList<RegressionRecord> data = new ArrayList<>();
		// Only the first probe whose name equals the combo box choice is used; the break is
		// reached only after that match, because every other probe hits continue.
		for (Records records : source.getDataset().getRecords()) {
			if (!probeComboBox.getSelectedItem().equals(records.getName())) {
				continue;
			}

			for (Record record : records.getRecords()) {
				// Bounds are inclusive: a record exactly at the lower or upper date is kept,
				// because before and after are strict comparisons.
				if (record.getTime().before(range.getLowerDate()) || record.getTime().after(range.getUpperDate())) {
					continue;
				}
				Integer y = NonlinearRegression.getValue(record, typeComboBox);
				// Records that have no value of the chosen type come back as null and are skipped.
				if (y != null) {
					data.add(new RegressionRecord(record.getTime(), y));
				}
			}
			break;
		}

		// The model has three parameters, so fewer than three points cannot determine it.
		if (data.size() < 3) {
			halt("Not enough data", "There need to be at least 3 records to approximate.");
			return;
		}

		double initialAo, initialQ, initialK;
		try {
			initialAo = Double.parseDouble(initialAoTextField.getText());
			initialQ = Double.parseDouble(initialQTextField.getText());
			initialK = Double.parseDouble(initialKTextField.getText());
		} catch (NumberFormatException ex) {
			// A parse failure shows a message but leaves halted unset, unlike the other exits.
			Logger.getLogger(getClass().getName()).log(Level.DEBUG, null, ex);
			source.showErrorMessage("Wrong number format!", "Number is in wrong format.");
			return;
		}

		// The solver works in Ao, L = Q/k and k; for example, guesses Q = 10 and k = 0.5 start
		// x[1] at 20.
		NonLinearLeastSquares nlls = new NonLinearLeastSquares(new ExponentialGradientFunction(data));
		nlls.x[0] = initialAo;
		nlls.x[1] = initialQ / initialK;
		nlls.x[2] = initialK;
		try {
			// the solver's internal routine is called directly to pass custom iteration parameters
			Method lmder = nlls.getClass().getDeclaredMethod("lmder", double.class, double.class, double.class,
					int.class, int.class, double.class);
			lmder.setAccessible(true);
			// The fourth argument, 1000 × (nlls.N + 1), grows with nlls.N; an info code of 5 is
			// mapped to TooManyIterationsException so it shares one handler with that failure.
			lmder.invoke(nlls, nlls.tol, nlls.tol, 0.0, 1000 * (nlls.N + 1), 1, 100.0);
			if (nlls.info == 5) {
				throw new TooManyIterationsException("NonLinearLeastSquares.solve(): Too many iterations");
			}
		} catch (TooManyIterationsException ex) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
			halt("Exceeded time limit!",
					"Algorithm for nonlinear regression did not converge. Please select other initial values.");
			return;
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException ex) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
			halt("Nonlinear regression failed", "Algorithm for nonlinear regression failed. Please select other initial values.");
			return;
		}

		double Ao = nlls.x[0];
		double L = nlls.x[1];
		double k = nlls.x[2];
		// Converts the fitted L back to Q; with L = 20 and k = 0.5, Q = 10.
		double Q = L * k;

		// Shows up to four decimals, rounding half up; for example, 3.14159 becomes 3.1416 and 2.5
		// stays 2.5.
		DecimalFormat df = new DecimalFormat("#.####");
		df.setRoundingMode(RoundingMode.HALF_UP);
		approximationAoTextField.setText(df.format(Ao));
		approximationQTextField.setText(df.format(Q));
		approximationKTextField.setText(df.format(k));

		ArrayList<RegressionRecord> approxData = new ArrayList<>();
		for (int i = 0; i < data.size(); i++) {
			approxData.add(new RegressionRecord(data.get(i).getTime(), data.get(i).getValue()));
			// Time is measured in hours from the first collected record, which acts as t = 0,
			// where the model equals Ao.
			double t = Time.getDifferenceInHours(approxData.get(0).getTime(), approxData.get(i).getTime());
			// Evaluates the fitted curve and rounds it to the nearest integer; for example, Ao =
			// 100, Q = 10, k = 0.5 and t = 2 give 100·e^(−1) + 20·(1 − e^(−1)) ≈ 36.79 + 12.64 =
			// 49.43, stored as 49.
			approxData.get(i).setValue(
					(int) Math.round(Ao * Math.exp(-k * t) + Q / k * (1 - Math.exp(-k * t))));
		}

		// Plot slot 1 holds the approximation with its own renderer and dataset, apart from slot
		// 0.
		final int index = 1;

		final TimeSeries timeSeries = new TimeSeries("Approximation");
		for (RegressionRecord record : approxData) {
			// addOrUpdate keeps one value per second, so records that fall in the same second
			// leave only the last one.
			timeSeries.addOrUpdate(new Second(record.getTime()), record.getValue());
		}
		LineAndShapeRenderer timeSeriesRenderer = new LineAndShapeRenderer() {
			{
				setBaseToolTipGenerator(StandardXYToolTipGenerator.getTimeSeriesInstance());
				setAutoPopulateSeriesStroke(false);
				// Auto-populated strokes are turned off so that this dotted base stroke applies
				// and the fit stands out from the measured line.
				setBaseStroke(LineStroke.DOTTED);
			}
		};
		chart.getXYPlot().setRenderer(index, timeSeriesRenderer);
		chart.setDataset(index, new TimeSeriesCollection() {
			{
				addSeries(timeSeries);
			}
		});
	}
}
