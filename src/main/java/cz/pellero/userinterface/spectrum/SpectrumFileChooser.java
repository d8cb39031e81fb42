/*
 * Asks the user for a spectrum file with a Swing open dialog filtered to .tab files, starting in
 * the configuration's last directory and saving the directory the user ended in. The dialog
 * reopens until a path ending in .tab is chosen, and cancelling returns null.
 */
package cz.pellero.userinterface.spectrum;

import cz.pellero.userinterface.RadonViewGraphicalUserInterface;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class SpectrumFileChooser {

    RadonViewGraphicalUserInterface parent = null;

    public SpectrumFileChooser(RadonViewGraphicalUserInterface parent) {

        this.parent = parent;
    }

    public File getSpectrumFile() {

        File file;

        do {
            JFileChooser fileChooser = new JFileChooser(new File(parent.getConfiguration().getLastDirectory())) {
                {
                    setFileFilter(new FileNameExtensionFilter("Text files", "tab"));
                }
            };

            // Any result other than approve, such as cancel or closing the dialog, ends the loop
            // with null.
            if (fileChooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {

                return null;
            }

            // This is saved before the extension check, so even a rejected pick updates the
            // remembered directory.
            parent.getConfiguration().setLastDirectory(fileChooser.getCurrentDirectory().getAbsolutePath());

            file = fileChooser.getSelectedFile();

            // The filter doesn't stop typed names or the all-files choice, so the suffix is
            // checked again; the check is case-sensitive, so "DATA.TAB" is rejected.
            if (!file.getAbsolutePath().endsWith(".tab")) {

                parent.showErrorMessage("Wrong file", "Can't open files with extension other than tab.");
            }

        } while (!file.getAbsolutePath().endsWith(".tab"));

        return file;
    }
}
