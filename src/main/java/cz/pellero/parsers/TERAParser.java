package cz.pellero.parsers;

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
import java.util.Scanner;

/**
 * Parser for TERA hardware
 */
public class TERAParser implements RadonParser {

    /**
     * Accepts a decimal comma as well as a dot and rounds to the nearest integer, e.g. "21,6"
     * gives 22. Unparsable text is reported as NoSuchElementException.
     */
    private static Integer convertFromString(String numericStr) {
        try {
            return (int) Math.round(Double.parseDouble(numericStr.replace(',', '.')));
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
        final SimpleDateFormat dtf = new SimpleDateFormat("dd.MM.yyy HH:mm");
        // process data
        final Scanner s = new Scanner(is, "ISO-8859-2");
        // skip header data
        s.nextLine();
        // local variables to save row properties
        boolean aac = false; /* if true, data from device with version 2/AAC file are processed */
        // Only the first data row decides the layout for the whole stream.
        boolean first = true; /* if true, first row in current file is processed */
        // process all rows
        while (s.hasNextLine()) {
            final String rowStr = s.nextLine();
            // resolve device version if this is the first row
            if (first) {
                // find device version
                final Scanner ss = new Scanner(rowStr);
                // Skip 12 whitespace-separated tokens. If the 13th token is the integer 2, the AAC
                // layout is used. If there are fewer tokens or the token is anything else, the
                // older layout is used.
                for (int i = 0; i < 12; i++) {
                    if (ss.hasNext()) {
                        ss.next();
                    }
                }
                aac = ss.hasNextInt() && ss.nextInt() == 2;
                first = false;
            }
            // parse current line and add it to data rows
            rows.add(aac ? parseLineAAC(rowStr) : parseLine(rowStr));
        }
        s.close();
        return rows;
    }

    /**
     * Parse data from one file row 
     * @param rowStr row string
     * @return one data record
     * @throws ParseException
     */
    Record parseLine(final String rowStr) throws ParseException {
        final SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyy HH:mm");
        final Scanner scanner = new Scanner(rowStr);
        scanner.nextInt(); // row number
        // Fields are read in file order: date, time, AC radon, four summations, temperature,
        // humidity, high voltage. A missing or non-integer field throws from the Scanner.
        final Record rec = new Record() {
            {
                setTime(df.parse(scanner.next() + " " + scanner.next())); // time
                setRadonAC(scanner.nextInt()); // radon
                setSummation(1, scanner.nextInt());
                setSummation(2, scanner.nextInt());
                setSummation(3, scanner.nextInt());
                setSummation(4, scanner.nextInt());
                setTemperature(TERAParser.convertFromString(scanner.next()));
                setHumidity(TERAParser.convertFromString(scanner.next()));
                setHighVoltage(scanner.nextInt());
            }
        };
        // do calculations from imported data
        if (scanner.hasNextInt()) {
            final int alg = scanner.nextInt();
            // if we selected AC algorithm for computing
            if (alg == 0) {
                rec.setRadon(rec.getRadonAC());
                rec.setRadonAC(null);
            }
        }
        return rec;
    }

    /**
     * Parse data from one file row 
     * @param rowStr row string
     * @return one data record
     * @throws ParseException
     */
    Record parseLineAAC(final String rowStr) throws ParseException {
        final SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyy HH:mm");
        final Scanner scanner = new Scanner(rowStr);
        scanner.nextInt(); // row number
        final Record rec = new Record();
        // import data from row        
        rec.setTime(df.parse(scanner.next() + " " + scanner.next())); // time
        // In the AAC layout either radon value may be "-", which leaves that field unset.
        // Otherwise it must be a whole number, unlike temperature and humidity.
        String tmp = scanner.next();
        if (!tmp.trim().equals("-")) {
            rec.setRadon(Integer.parseInt(tmp)); // radon
        }
        tmp = scanner.next();
        if (!tmp.trim().equals("-")) {
            rec.setRadonAC(Integer.parseInt(tmp)); // radon AC
        }
        rec.setSummation(1, scanner.nextInt()); // summation #1
        rec.setSummation(2, scanner.nextInt()); // summation #2
        rec.setSummation(3, scanner.nextInt()); // summation #3
        rec.setSummation(4, scanner.nextInt()); // summation #4
        rec.setTemperature(convertFromString(scanner.next())); // temperature
        rec.setHumidity(convertFromString(scanner.next())); // humidity
        rec.setHighVoltage(scanner.nextInt()); // HV
        return rec;
    }
}
