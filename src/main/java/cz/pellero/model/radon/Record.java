/*
 * Holds one timestamped measurement: two radon readings, four summation channels, temperature,
 * humidity and high voltage. Records compare by time, so sorting a list of them orders it
 * chronologically, and the copy constructor clones the Date so the copy's timestamp is not shared.
 */
package cz.pellero.model.radon;

import java.util.Date;

public class Record implements Comparable<Record> {
	private Date time;
	private Integer radon;
	private Integer radonAC;
	/**
	 * Channels are numbered 1 to 4 by callers and stored at indexes 0 to 3; any other number
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private int[] summations = new int[4];
	private int temperature;
	private int humidity;
	private int highVoltage;

	public Record() {
	}

	public Record(Record record) {
		// The source record must have a time set, or the clone call throws NullPointerException.
		setTime((Date) record.getTime().clone());
		setRadon(record.getRadon());
		setRadonAC(record.getRadonAC());
		for (int i = 1; i <= 4; i++) {
			setSummation(i, record.getSummation(i));
		}
		setTemperature(record.getTemperature());
		setHumidity(record.getHumidity());
		setHighVoltage(record.getHighVoltage());
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public Integer getRadon() {
		return radon;
	}

	public void setRadon(Integer radon) {
		this.radon = radon;
	}

	public Integer getRadonAC() {
		return radonAC;
	}

	public void setRadonAC(Integer radon) {
		this.radonAC = radon;
	}

	public int getSummation(int i) {
		return summations[i - 1];
	}

	public void setSummation(int i, int summation) {
		this.summations[i - 1] = summation;
	}

	public int getTemperature() {
		return temperature;
	}

	public void setTemperature(int temperature) {
		this.temperature = temperature;
	}

	public int getHumidity() {
		return humidity;
	}

	public void setHumidity(int humidity) {
		this.humidity = humidity;
	}

	public int getHighVoltage() {
		return highVoltage;
	}

	public void setHighVoltage(int highVoltage) {
		this.highVoltage = highVoltage;
	}

	@Override
	public int compareTo(Record other) {
		// Both records need a non-null time, or this throws NullPointerException.
		return this.time.compareTo(other.time);
	}
}
