/*
 * Timestamped integer sample for regression; the time stays fixed while the value can be replaced.
 */
package cz.pellero.math.regression;

import java.util.Date;

public class RegressionRecord {
	private final Date time;
	private int value;

	public RegressionRecord(Date time, int value) {
		this.time = time;
		this.value = value;
	}

	public Date getTime() {
		return time;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
