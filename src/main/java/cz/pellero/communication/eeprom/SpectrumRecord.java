/*
 * Holds one spectrum from a probe: its id, an optional time, an optional measurement period and
 * the counts array. The shorter constructors leave date and period null, so callers must allow for
 * null.
 */
package cz.pellero.communication.eeprom;

import java.util.Date;

public class SpectrumRecord {
    private int probeID;
    private Date date;
    private Integer measurementPeriod;
    private int[] spectrum;

    public SpectrumRecord(int probeID, Date date, Integer measurementPeriod, int[] spectrum) {
        this.probeID = probeID;
        this.date = date;
        this.measurementPeriod = measurementPeriod;
        this.spectrum = spectrum;
    }

    public SpectrumRecord(int probeID, Date date, int[] spectrum) {
        this(probeID, date, null, spectrum);
    }

    /**
     * For when only the probe and spectrum are known; date and period both come out null.
     */
    public SpectrumRecord(int probeID, int[] spectrum) {
        this(probeID, null, null, spectrum);
    }

    public int getProbeID() {
        return probeID;
    }

    public Date getDate() {
        return date;
    }

    public Integer getMeasurementPeriod() {
        return measurementPeriod;
    }

    public int[] getSpectrum() {
        return spectrum;
    }

}
