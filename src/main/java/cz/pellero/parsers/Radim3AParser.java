/*
 * Reads a semicolon-separated text export line by line and turns each data line into a record with
 * time, radon, temperature and humidity. Lines whose first field is not an integer, such as
 * headers, are ignored.
 */
package cz.pellero.parsers;

import cz.pellero.model.radon.Record;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * Parser for data from Radim3A device
 */
public class Radim3AParser implements RadonParser {
    /**
     * Accepts a decimal comma or point and rounds, so "21,6" gives 22. A malformed number is
     * rethrown as NoSuchElementException, the same type Scanner throws when a line has too few
     * fields.
     */
    private static Integer convertFromString(String str) {
        try {
            return (int) Math.round(Double.parseDouble(str.replace(',', '.')));
        } catch (NumberFormatException ex) {
            throw new NoSuchElementException();
        }
    }

    @Override
    public ArrayList<Record> getDataRows(File file) throws ParseException, NoSuchElementException, FileNotFoundException, IOException {
        try (InputStream is = new FileInputStream(file)) {
            return getDataRows(is);
        }
    }

    @Override
    public ArrayList<Record> getDataRows(InputStream is) throws ParseException, NoSuchElementException, IOException {
        final ArrayList<Record> rows = new ArrayList<>();
        // prepare parsers
        final SimpleDateFormat dtf = new SimpleDateFormat("dd.MM.yyy HH:mm:ss");
        String rowStr;
        // process data
        final BufferedReader br = new BufferedReader(new InputStreamReader(is));
        while ((rowStr = br.readLine()) != null) {
            final Scanner scanner = new Scanner(rowStr).useDelimiter(";");
            // skip rows which do not start with a row number (not device data)
            if (!scanner.hasNextInt()) {
                continue;
            }
            // Fixed field order after the row number: date, time, two ignored fields, radon, one
            // ignored field, temperature, humidity. Fields past the ninth are never read.
            scanner.nextInt();
            final Record rec = new Record();
            // Date and time are joined with a space to match the pattern above; a mismatch throws
            // ParseException and stops the whole read.
            rec.setTime(dtf.parse(scanner.next() + " " + scanner.next()));
            scanner.next();
            scanner.next();
            rec.setRadon(convertFromString(scanner.next())); // radon
            scanner.next();
            rec.setTemperature(convertFromString(scanner.next())); // temperature
            rec.setHumidity(convertFromString(scanner.next()));
            scanner.close();
            rows.add(rec);
        }
        return rows;
    }
}
