/*
 * Detects which of two export formats an AlphaGuard stream holds and hands it to the matching
 * parser: content that parses as XML goes to UPF2Parser, anything else goes to
 * AlphaGuardXLSXParser. The stream is buffered once so that both the probe and the chosen parser
 * can read it from the start.
 */
package cz.pellero.parsers;

import com.mycila.xmltool.XMLDoc;
import com.mycila.xmltool.XMLDocumentException;

import cz.pellero.model.radon.Record;
import cz.pellero.utility.logging.Level;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

/**
 * AlphaGuard parser - detect type of file which provides AlphaGuard device and use corresponding parser
 */
public class AlphaGuardParser implements RadonParser {

    @Override
    public ArrayList<Record> getDataRows(File file) throws ParseException, FileNotFoundException, IOException {
        try (InputStream is = new FileInputStream(file)) {
            return getDataRows(is);
        }
    }

    @Override
    public ArrayList<Record> getDataRows(InputStream is) throws ParseException, IOException {
        // Reading everything into memory gives each parse below a fresh stream, because the probe
        // parse consumes the bytes it reads.
        final byte[] bytes = IOUtils.toByteArray(is);
        try {
            XMLDoc.from(new ByteArrayInputStream(bytes));
        } catch (XMLDocumentException ex) {
            Logger.getLogger(getClass().getName()).log(Level.DEBUG, null, ex);
            return new AlphaGuardXLSXParser().getDataRows(new ByteArrayInputStream(bytes));
        }
        return new UPF2Parser().getDataRows(new ByteArrayInputStream(bytes));
    }
}
