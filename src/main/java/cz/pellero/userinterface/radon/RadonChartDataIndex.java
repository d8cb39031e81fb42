/*
 * Names the radon chart's dataset indices, with metadata first and the two radon moving averages
 * last.
 */
package cz.pellero.userinterface.radon;

/**
 * Radon chart dataset indices enumeration.
 *
 */
public enum RadonChartDataIndex {
    METADATA,
    RADON_A,
    RADON_AC,
    TEMPERATURE,
    RELATIVE_HUMIDITY,
    ABSOLUTE_HUMIDITY,
    HIGH_VOLTAGE,
    RADON_A_MOVING_AVERAGE,
    RADON_AC_MOVING_AVERAGE
}
