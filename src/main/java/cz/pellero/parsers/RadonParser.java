package cz.pellero.parsers;

import cz.pellero.model.radon.Record;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.NoSuchElementException;

/**
 * Radon parser interface
 */
public interface RadonParser {

    /**
     * Get data rows from the radon data file
     *
     * @param file data file
     * @return parsed records
     */
    public ArrayList<Record> getDataRows(File file) throws ParseException, NoSuchElementException, FileNotFoundException, IOException;

    /**
     * Get data rows from the radon data input stream
     *
     * @param is data input stream
     * @return parsed records
     */
    public ArrayList<Record> getDataRows(InputStream is) throws ParseException, NoSuchElementException, IOException;
}
