/*
 * Reads an XML export whose MI/DESC element lists the measured quantities as comma-separated codes
 * and holds one child element per measurement. The code list is first turned into column
 * positions. Then each child's T attribute gives the time, and its comma-separated text gives the
 * values at those positions.
 */
package cz.pellero.parsers;

import com.mycila.xmltool.XMLDoc;
import com.mycila.xmltool.XMLTag;

import cz.pellero.model.radon.Record;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.NoSuchElementException;

/**
 * Parser for exported data from Alpha Guard UPF2 device
 */
public class UPF2Parser implements RadonParser {

    /**
     * No comma replacement here, since commas already separate the columns; "41.6" rounds to 42,
     * and a malformed value surfaces as NoSuchElementException.
     */
    private static Integer convertFromString(String str) {
        try {
            return (int) Math.round(Double.parseDouble(str));
        } catch (NumberFormatException ex) {
            throw new NoSuchElementException();
        }
    }

    @Override
    public ArrayList<Record> getDataRows(File file) throws ParseException, FileNotFoundException, IOException {
        try (InputStream is = new FileInputStream(file)) {
            return getDataRows(is);
        }
    }

    @Override
    public ArrayList<Record> getDataRows(InputStream is) throws ParseException {
        ArrayList<Record> rows = new ArrayList<>();
        // prepare parsers
        final SimpleDateFormat dtf = new SimpleDateFormat("yyy-MM-dd HH:mm");
        // process column header
        // columns: 1 - radon
        //          2 - temperature
        //          4 - humidity
        final XMLTag data = XMLDoc.from(is).gotoRoot().gotoChild("MI").gotoChild("DESC");
        final String colInfoStr = data.getText().trim();
        // column indexes for imported data
        int rnPos = -1, tmpPos = -1, humPos = -1, iter = 0;
        // save order of columns from the header
        for (String s : colInfoStr.split(",")) {
            // Codes other than 1, 2 and 4 are ignored, but iter still advances so later positions
            // stay aligned; e.g. "1,2,3,4" gives radon 0, temperature 1, humidity 3.
            switch (Integer.parseInt(s)) {
                case 1:
                    rnPos = iter;
                    break;
                case 2:
                    tmpPos = iter;
                    break;
                case 4:
                    humPos = iter;
                    break;
            }
            iter++;
        }
        // loop through records and convert corresponding columns
        for (XMLTag record : data.getChilds()) {
            final Record rec = new Record() {
                {
                    // A T attribute not matching the yyy-MM-dd HH:mm pattern throws ParseException
                    // out of getDataRows.
                    setTime(dtf.parse(record.getAttribute("T")));
                }
            };
            String[] columns = record.getText().split(",");
            // read data from corresponding columns
            for (int i = 0; i < columns.length; i++) {
                if (i == rnPos) {
                    rec.setRadon(convertFromString(columns[i]));
                } else if (i == tmpPos) {
                    rec.setTemperature(convertFromString(columns[i]));
                } else if (i == humPos) {
                    rec.setHumidity(convertFromString(columns[i]));
                }
            }
            rows.add(rec);
        }
        return rows;
    }
}
