/*
 * Maps the regression type chosen in a combo box to the chart it is drawn on and to the matching
 * measurement read from a record. Both methods resolve the box's selected label through
 * RegressionType, so the box must hold those labels.
 */
package cz.pellero.math.regression;

import cz.pellero.charts.TimeSeriesChart;
import cz.pellero.model.radon.Record;
import cz.pellero.userinterface.RadonViewGraphicalUserInterface;

import javax.swing.JComboBox;

public class NonlinearRegression {
	public static TimeSeriesChart getSourceChart(RadonViewGraphicalUserInterface source, JComboBox typeComboBox) {
		switch (RegressionType.getTypeFromLabel((String) typeComboBox.getSelectedItem())) {
		// Both radon readings are plotted on the same radon chart, so A and A+C return one chart.
		case RADON_A:
		case RADON_AC:
			return source.getRadonChart();
		case SUMMATION_1:
			return source.createOrGetSummationChart(1);
		case SUMMATION_2:
			return source.createOrGetSummationChart(2);
		case SUMMATION_3:
			return source.createOrGetSummationChart(3);
		case SUMMATION_4:
			return source.createOrGetSummationChart(4);
		default:
			return null;
		}
	}

	public static Integer getValue(Record record, JComboBox typeComboBox) {
		switch (RegressionType.getTypeFromLabel((String) typeComboBox.getSelectedItem())) {
		case RADON_A:
			return record.getRadon();
		// An unmatched label gives a null type, and switching on a null enum throws
		// NullPointerException before any case is tried.
		case RADON_AC:
			return record.getRadonAC();
		case SUMMATION_1:
			return record.getSummation(1);
		case SUMMATION_2:
			return record.getSummation(2);
		case SUMMATION_3:
			return record.getSummation(3);
		case SUMMATION_4:
			return record.getSummation(4);
		}
		return null;
	}
}
