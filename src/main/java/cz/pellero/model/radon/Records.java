/*
 * Named, renamable group of probe records; the given list itself is stored, not a copy, so caller
 * changes show through getRecords.
 */
package cz.pellero.model.radon;

import java.util.List;

/**
 * Records of one probe under its name.
 */
public class Records {
	private String name;

	private final List<Record> records;

	public Records(final String name, final List<Record> records) {
		this.name = name;
		this.records = records;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public List<Record> getRecords() {
		return records;
	}
}
