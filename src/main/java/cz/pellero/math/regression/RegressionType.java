/*
 * Lists the quantities a regression can be run on and resolves a display label back to its
 * constant.
 */
package cz.pellero.math.regression;

import java.util.HashMap;
import java.util.Map;

public enum RegressionType {
	RADON_A, RADON_AC, SUMMATION_1, SUMMATION_2, SUMMATION_3, SUMMATION_4;

	/**
	 * Built once when the enum class initializes; a label not in this map resolves to null.
	 */
	static final Map<String, RegressionType> labelToType = new HashMap<String, RegressionType>() {
		{
			put(Labels.RADON_A, RADON_A);
			put(Labels.RADON_AC, RADON_AC);
			put(Labels.SUMMATION_1, SUMMATION_1);
			put(Labels.SUMMATION_2, SUMMATION_2);
			put(Labels.SUMMATION_3, SUMMATION_3);
			put(Labels.SUMMATION_4, SUMMATION_4);
		}
	};

	public class Labels {
		public static final String RADON_A = "Radon A", RADON_AC = "Radon A+C", SUMMATION_1 = "Sum 1",
				SUMMATION_2 = "Sum 2", SUMMATION_3 = "Sum 3", SUMMATION_4 = "Sum 4";
	}

	public static RegressionType getTypeFromLabel(final String label) {
		return labelToType.get(label);
	}
}
