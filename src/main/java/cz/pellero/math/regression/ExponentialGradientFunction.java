/*
 * Supplies residuals and their Jacobian for fitting the decay model (Ao - L)·e^(-k·t) + L to
 * regression records, where t is hours since the first record in the list. Both f and df read the
 * parameter vector as Ao, L, k in that order, and the caller must size y and dydx from
 * resultLength and argumentLength.
 */
package cz.pellero.math.regression;

import cz.pellero.utility.Time;

import edu.rit.numeric.VectorFunction;

import java.util.ArrayList;

public class ExponentialGradientFunction implements VectorFunction {
	ArrayList<RegressionRecord> data;

	public ExponentialGradientFunction(ArrayList<RegressionRecord> data) {
		this.data = data;
	}

	@Override
	public int resultLength() {
		return data.size();
	}

	@Override
	public int argumentLength() {
		return 3;
	}

	@Override
	public void f(double[] x, double[] y) {
		double Ao = x[0];
		double L = x[1];
		double k = x[2];
		for (int i = 0; i < data.size(); i++) {
			// At t = 0 the exponential is 1, so the first residual is simply value minus Ao; as t
			// grows it approaches value minus L.
			y[i] = (data.get(i).getValue())
					- ((Ao - L) * Math.exp(-k
							* Time.getDifferenceInHours(data.get(0).getTime(), data.get(i).getTime())) + L);
		}
	}

	@Override
	public void df(double[] x, double[][] dydx) {
		double Ao = x[0];
		double L = x[1];
		double k = x[2];
		for (int i = 0; i < resultLength(); i++) {
			for (int j = 0; j < argumentLength(); j++) {
				double result = 0;
				// Each case is the partial derivative of the residual: by Ao it is -e^(-kt), by L
				// it is e^(-kt) - 1, and by k it is t·(Ao - L)·e^(-kt).
				switch (j) {
				case 0:
					result = -(Math.exp(
							-k * Time.getDifferenceInHours(data.get(0).getTime(), data.get(i).getTime())));
					break;
				case 1:
					result = (Math.exp(
							-k * Time.getDifferenceInHours(data.get(0).getTime(), data.get(i).getTime()))) - 1;
					break;
				case 2:
					result = Time.getDifferenceInHours(data.get(0).getTime(), data.get(i).getTime()) * (Ao - L) * Math
							.exp(-k * Time.getDifferenceInHours(data.get(0).getTime(), data.get(i).getTime()));
					break;
				}
				dydx[i][j] = result;
			}
		}
	}
}
