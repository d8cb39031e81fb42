/*
 * Writes a table's model to a CSV file using Commons CSV's default format with "\n" record
 * separators. It writes a header of column names, then one record per model row, formatting Double
 * cells with the given NumberFormat. The two-argument overload uses US English number formatting.
 */
package cz.pellero.utility;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * Converts JTable and its contents to CSV
 *
 */
public class JTableConverter {

    public static void toCSV(JTable jTable, File file, NumberFormat numberFormat) throws IOException {

        // Reading the model, not the view, writes rows and columns in model order whatever sorting
        // or column moves the table shows.
        TableModel model = jTable.getModel();

        FileWriter fileWriter = new FileWriter(file);
        CSVPrinter csvFilePrinter = new CSVPrinter(fileWriter, CSVFormat.DEFAULT.withRecordSeparator("\n"));

        // Write header
        Object[] header = new Object[jTable.getModel().getColumnCount()];
        for (int i = 0; i < model.getColumnCount(); i++) {

            header[i] = model.getColumnName(i);
        }

        csvFilePrinter.printRecord(header);

        // Write data
        for (int i = 0; i < model.getRowCount(); i++) {

            Object[] record = new Object[model.getColumnCount()];
            for (int j = 0; j < model.getColumnCount(); j++) {

                Object value = model.getValueAt(i, j);

                // Only Double cells are formatted. With the US format, 1234.5 becomes "1,234.5",
                // which the CSV printer then quotes because it contains the delimiter.
                if (value instanceof Double) {

                    value = numberFormat.format(value);
                }

                record[j] = value;
            }

            csvFilePrinter.printRecord(record);
        }

        fileWriter.flush();
        fileWriter.close();
        csvFilePrinter.close();
    }

    public static void toCSV(JTable jTable, File file) throws IOException {

        // A fixed US English locale makes the output independent of the default locale, so 0.5
        // stays "0.5" rather than "0,5".
        toCSV(jTable, file, NumberFormat.getInstance(Locale.forLanguageTag("en-US")));

    }

}
