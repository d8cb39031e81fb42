/*
 * Exports the spectrum records of each probe into a separate tab-separated UTF-8 .tab file in a
 * directory the user picks. The chooser opens in the configured last directory. The method writes
 * one file per map entry, and the column layout depends on whether the first record of that probe
 * has a measurement period. An I/O error stops the whole export and shows an error; otherwise a
 * success message follows.
 */
package cz.pellero.userinterface.spectrum;

import cz.pellero.communication.eeprom.SpectrumRecord;
import cz.pellero.userinterface.RadonViewGraphicalUserInterface;
import cz.pellero.utility.FileSystem;
import cz.pellero.utility.logging.Level;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.JFileChooser;

/**
 * Listener for 'save spectra to file' action. One file is separately created for each spectrum probe.
 */
public class SaveSpectraToFilesActionListener implements ActionListener
{
    RadonViewGraphicalUserInterface source;
    Map<Integer, ArrayList<SpectrumRecord>> records;

    /**
     * Listener for 'save spectra to file' action. One file is separately created for each spectrum probe.
     * @param source An instance of RadonViewGraphicalUserInterface instance.
     * @param records A Map of spectra to be saved into files keyed by probe ID.
     */
    public SaveSpectraToFilesActionListener(RadonViewGraphicalUserInterface source, Map<Integer, ArrayList<SpectrumRecord>> records)
    {
        this.source = source;
        this.records = records;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        JFileChooser directoryChooser = new JFileChooser(new File(source.getConfiguration().getLastDirectory()))
        {{
            setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }};

        // If the user cancels or closes the chooser, nothing is written and no message is shown.
        if(directoryChooser.showSaveDialog(source) != JFileChooser.APPROVE_OPTION)
            return;

        for (Map.Entry<Integer, ArrayList<SpectrumRecord>> entry : records.entrySet())
        {
            int probeID = entry.getKey();
            ArrayList<SpectrumRecord> spectrumRecords = entry.getValue();

            // The probe ID is put into a name that goes through FileSystem.toSafeName, and then
            // any "#20" sequences are turned back into spaces.
            String spectrumFileName = FileSystem.toSafeName("Spectrum probe " + probeID).replaceAll("#20", " ");

            File chartExportFile = new File(directoryChooser.getSelectedFile(), spectrumFileName + ".tab");
            // An existing file is never overwritten: " (new)" is appended until the name is free.
            // For example, "Spectrum probe 3 (new) (new).tab" is used if both shorter names exist.
            while (chartExportFile.exists())
            {
                spectrumFileName += " (new)";
                chartExportFile = new File(directoryChooser.getSelectedFile(), spectrumFileName + ".tab");
            }

            // A probe with no records gets no file, even though a free name was already found for
            // it.
            if (spectrumRecords.isEmpty())
                continue;

            // Try-with-resources closes, and so flushes, the buffered UTF-8 writer even if a write
            // fails.
            try (Writer exportFileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(chartExportFile), "utf-8")))
            {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyy HH:mm");
                // The layout for the whole file is chosen from the first record only. A null
                // period gives a time-labelled layout; otherwise the layout has a record number,
                // the time and the period.
                if (spectrumRecords.get(0).getMeasurementPeriod() == null)
                {
                    // Write header.
                    exportFileWriter.write("time \\ channel");
                    // The header always lists channels 1 to 96, whatever the length of each
                    // spectrum array.
                    for (int channel = 1; channel <= 96; channel++)
                        exportFileWriter.write("\t" + channel);
                    exportFileWriter.write('\n');

                    // Write spectrum data.
                    int spectrumIndex = 0;
                    for (SpectrumRecord spectrumRecord : spectrumRecords)
                    {
                        // A record without a date is labelled "b" followed by its zero-based
                        // position in the list, so the third record would read "b 2".
                        if (spectrumRecord.getDate() == null)
                            exportFileWriter.write("b " + spectrumIndex);
                        else
                            exportFileWriter.write(simpleDateFormat.format(spectrumRecord.getDate()));
                        for (int impulseCount : spectrumRecord.getSpectrum())
                        {
                            exportFileWriter.write("\t" + impulseCount);
                        }
                        exportFileWriter.write('\n');
                        spectrumIndex++;
                    }
                }
                else
                {
                    // Write header.
                    exportFileWriter.write("record\tRTI\tt.meas");
                    for (int channel = 1; channel <= 96; channel++)
                        exportFileWriter.write("\tch[" + channel + ']');
                    exportFileWriter.write('\n');

                    // Write spectrum data.
                    int spectrumIndex = 0;
                    for (SpectrumRecord spectrumRecord : spectrumRecords)
                    {
                        // The record number is increased before it is written, so numbering starts
                        // at 1.
                        spectrumIndex++;
                        exportFileWriter.write(Integer.toString(spectrumIndex));
                        exportFileWriter.write("\t" + simpleDateFormat.format(spectrumRecord.getDate()));
                        exportFileWriter.write("\t" + spectrumRecord.getMeasurementPeriod());
                        for (int impulseCount : spectrumRecord.getSpectrum())
                        {
                            exportFileWriter.write("\t" + impulseCount);
                        }
                        exportFileWriter.write('\n');
                    }
                }
            }
            catch (IOException ex)
            {
                // The error is logged, and the method returns, so the remaining probes are not
                // written and no success message appears.
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                source.showErrorMessage("Problem with file", "Data could not be saved to \"" + chartExportFile.getName() + "\".");
                return;
            }
        }

        // Reached after every entry has been handled, including when the map is empty and no file
        // was written.
        source.showMessage("Save to file", "Data successfully saved!");
    }
}
