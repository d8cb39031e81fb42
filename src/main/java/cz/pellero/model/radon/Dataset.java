/*
 * Holds the loaded radon data as one Records list per probe, with a sorted name-to-position lookup
 * kept in step with that list. Probe names stay unique: added probes get a numbered suffix, and
 * renames to a taken name are refused. Each successful rename is announced to the registered
 * listeners. The whole dataset can be written out as one tab-separated file per probe, or cleared
 * together with its listeners.
 */
package cz.pellero.model.radon;

import cz.pellero.utility.FileSystem;
import cz.pellero.utility.logging.Level;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Logger;

public class Dataset {
	/**
	 * Maps each probe name to its position in records; positions stay valid because entries are
	 * only appended or all cleared at once.
	 */
	private final TreeMap<String, Integer> nameLookup = new TreeMap<String, Integer>();

	private final List<Records> records = new ArrayList<Records>();

	private final List<ProbeNameChangeListener> probeNameChangeListeners = new ArrayList<ProbeNameChangeListener>();

	public Dataset() {

	}

	public Dataset(List<Records> input) {
		addRecords(input);
	}

	public List<Records> getRecords() {
		return records;
	}

	public List<Record> getRecords(final String probeName) {
		// The name must be present (see containsProbe); an unknown name unboxes a null index and
		// throws NullPointerException.
		return records.get(nameLookup.get(probeName)).getRecords();
	}

	public void addRecords(final List<Records> input) {
		for (Records probeRecords : input) {
			String originalName = probeRecords.getName();
			int probeNumber = 1;
			// Suffixes are built from the original name, so adding a third "A" when "A" and "A
			// (1)" exist renames it "A (2)"; the passed-in Records object itself is renamed.
			while (nameLookup.containsKey(probeRecords.getName())) {
				probeRecords.setName(originalName + " ("+(probeNumber++)+")");
			}
			nameLookup.put(probeRecords.getName(), records.size());
			records.add(probeRecords);
		}
	}

	public boolean containsProbe(final String name) {
		return nameLookup.containsKey(name);
	}

	public void addProbeNameChangeListener(final ProbeNameChangeListener listener) {
		probeNameChangeListeners.add(listener);
	}

	public boolean renameProbe(final String oldName, final String newName) {
		if (!nameLookup.containsKey(oldName)) {
			return false;
		}
		// This also refuses a rename to the probe's own name, because that name is already in the
		// lookup.
		if (nameLookup.containsKey(newName)) {
			return false;
		}
		records.get(nameLookup.get(oldName)).setName(newName);
		// Put runs before remove so that the old entry can still be read for its position.
		nameLookup.put(newName, nameLookup.get(oldName));
		nameLookup.remove(oldName);
		for (final ProbeNameChangeListener listener : probeNameChangeListeners) {
			listener.probeNameChanged(oldName, newName);
		}
		return true;
	}

	public boolean saveToFile(final Path directory) {
		final SimpleDateFormat sdf = new SimpleDateFormat("d.M.yyy HH:mm");
		boolean saved = true;
		for (final Records probeRecords : records) {
			String name = FileSystem.toSafeName(probeRecords.getName());
			File file = new File(directory.toFile(), name + ".csv");
			// Existing files are never overwritten; " (new)" is appended until the name is free.
			while (file.exists()) {
				name += " (new)";
				file = new File(directory.toFile(), name + ".csv");
			}
			try (final Writer csvFileWriter = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(file), "utf-8"))) {
				csvFileWriter.write(
						"record\ttime\tARn[Bq/m3]\tACRn[Bq/m3]\tsum1\tsum2\tsum3\tsum4\ttemperature[°C]\thumidity[%]\tHV\talgorithm\n");
				int index = 0;
				for (final Record record : probeRecords.getRecords()) {
					String line = "";
					// Record numbers count down, so the first record gets the list size and the
					// last gets 1.
					line += (probeRecords.getRecords().size() - (index++)) + "\t";
					line += sdf.format(record.getTime()) + "\t";
					// Missing radon values are written as a dash.
					line += (record.getRadon() == null ? "-" : record.getRadon()) + "\t";
					line += (record.getRadonAC() == null ? "-" : record.getRadonAC()) + "\t";
					line += record.getSummation(1) + "\t";
					line += record.getSummation(2) + "\t";
					line += record.getSummation(3) + "\t";
					line += record.getSummation(4) + "\t";
					line += record.getTemperature() + "\t";
					line += record.getHumidity() + "\t";
					line += record.getHighVoltage() + "\t";
					line += "2" + "\n"; // algorithm (2)
					csvFileWriter.write(line);
				}
			} catch (final IOException ex) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
				// One failed file marks the result false, but the loop still writes the remaining
				// probes.
				saved = false;
			}
		}
		return saved;
	}

	public void clear() {
		nameLookup.clear();
		records.clear();
		// Listeners are dropped too, so they must be registered again after clearing.
		probeNameChangeListeners.clear();
	}

	public boolean isEmpty() {
		return records.isEmpty();
	}
}
