/*
 * Reads the first sheet of a spreadsheet export into radon records, one per present data row. The
 * header row decides which column feeds which field, so column order and extra columns do not
 * matter. A header text that differs from the four known ones leaves that field unset in every
 * record.
 */
package cz.pellero.parsers;

import cz.pellero.model.radon.Record;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * AlphaGuard parser for data exported in XLSX format
 */
public class AlphaGuardXLSXParser implements RadonParser {
    @Override
    public ArrayList<Record> getDataRows(File file) throws ParseException, FileNotFoundException, IOException {
        try (InputStream is = new FileInputStream(file)) {
            return getDataRows(is);
        }
    }

    @Override
    public ArrayList<Record> getDataRows(InputStream is) throws ParseException, IOException {
        Workbook wb;
        try {
            wb = WorkbookFactory.create(is);
        } catch (InvalidFormatException ex) {
            // Turns the format error into the checked ParseException that callers already handle,
            // with -1 as the offset because no position in the input is known.
            throw new ParseException(ex.getMessage(), -1);
        }
        // map header columns to record fields
        final Map<Integer,String> colContent = new HashMap<>();
        // Header texts must match exactly, including case and units; each value is the key the
        // switch below dispatches on.
        Map<String,String> colOptions = new HashMap<String,String>() {{
            put("Measurement time", "time");
            put("Rn222(Bq/m3)", "radon");
            put("Humidity rel.(%)", "humidity");
            put("Temperature(°C)", "temperature");
        }};
        Row row = wb.getSheetAt(0).getRow(0);
        // getLastCellNum is one past the last cell index, so i stays inside the row; blank cells
        // become empty strings and match no header.
        for (int i = 0; i < row.getLastCellNum(); i++) {
            final String cellVal = row.getCell(i, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).getStringCellValue();
            if (colOptions.containsKey(cellVal)) {
                colContent.put(i, colOptions.get(cellVal));
            }
        }
        final ArrayList<Record> rows = new ArrayList<>();
        // Starts at 1 to skip the header; getLastRowNum is the last index itself, hence the
        // inclusive bound.
        for (int i = 1; i <= wb.getSheetAt(0).getLastRowNum(); i++) {
            Record rec = new Record();
            row = wb.getSheetAt(0).getRow(i);
            // Rows absent from the sheet are skipped rather than turned into empty records.
            if (row == null) {
                continue;
            }
            for (int j = 0; j < row.getLastCellNum(); j++) {
                if (colContent.containsKey(j)) {
                    switch (colContent.get(j)) {
                        case "time":
                            rec.setTime(row.getCell(j).getDateCellValue());
                            break;
                        case "radon":
                            // Values are rounded to whole numbers, e.g. 41.5 becomes 42 and 41.4
                            // becomes 41.
                            rec.setRadon((int) Math.round(row.getCell(j).getNumericCellValue()));
                            break;
                        case "humidity":
                            rec.setHumidity((int) Math.round(row.getCell(j).getNumericCellValue()));
                            break;
                        case "temperature":
                            rec.setTemperature((int) Math.round(row.getCell(j).getNumericCellValue()));
                            break;
                    }
                }
            }
            // A row with no mapped columns still adds a record on which no setter was called.
            rows.add(rec);
        }
        return rows;
    }
}
