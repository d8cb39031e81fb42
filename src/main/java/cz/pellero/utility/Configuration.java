/*
 * Keeps user settings in an XML file named configuration.xml beside the location the class was
 * loaded from, writing one with default values at construction when none exists. Every getter
 * re-reads the file and the setter rewrites it, so nothing is cached and edits made to the file
 * are seen on the next call.
 */
package cz.pellero.utility;

import com.mycila.xmltool.XMLDoc;
import com.mycila.xmltool.XMLDocBuilder;
import com.mycila.xmltool.XMLDocumentException;
import com.mycila.xmltool.XMLTag;

import cz.pellero.utility.logging.Level;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.logging.Logger;

public class Configuration {

    private static final String DEFAULT_LOCALE = "en-US";

    private final String fileName = "configuration.xml";
    private File file = null;

    public Configuration() {

        try {
            // The code source path is URL-encoded, a space arriving as %20 for example, so it is
            // decoded first; its parent is the directory holding the jar or class folder.
            File run = new File(
                    URLDecoder.decode(Configuration.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8"));

            file = new File(run.getParent(), fileName);

            if (!file.exists()) {

                createDefaultFile();
            }

        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }

    }

    private void saveXMLtoFile(XMLTag xml) {

        try (Writer fileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file.getPath()), "UTF-8"))) {

            fileWriter.write(xml.toString());

        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void createDefaultFile() {

        XMLDocBuilder configurationXML = XMLDoc.newDocument();
        XMLTag root = configurationXML.addRoot("configuration");

        // The defaults cover only the last directory and the locale; loggingLevel is left out,
        // which getLoggingLevel reports as null.
        root.addTag("lastDirectory").setText("/");
        root.addTag("locale").setText(DEFAULT_LOCALE);

        saveXMLtoFile(root);
    }

    public String getLastDirectory() {

        return XMLDoc.from(file).gotoRoot().gotoChild("lastDirectory").getText();
    }

    public void setLastDirectory(String lastDirectory) {

        // Reads the current document, changes the lastDirectory text and writes the result back
        // over the file.
        saveXMLtoFile(XMLDoc.from(file).gotoRoot().gotoChild("lastDirectory").setText(lastDirectory));
    }

    public Level getLoggingLevel() {

        try {
            return Level.parseString(XMLDoc.from(file).gotoRoot().gotoChild("loggingLevel").getText());

        } catch (XMLDocumentException ex) {

            Logger.getLogger(getClass().getName()).log(Level.DEBUG, null, ex);
        }

        return null;
    }

    public Locale getLocale() {

        String locale = DEFAULT_LOCALE;

        try {
            // Any failure reading the locale element keeps the en-US default.
            locale = XMLDoc.from(file).gotoRoot().gotoChild("locale").getText();

        } catch (XMLDocumentException ex) {
        }

        return Locale.forLanguageTag(locale);
    }

    public NumberFormat getNumberFormat() {

        NumberFormat numberFormat = NumberFormat.getInstance(getLocale());
        // Grouping is turned off so that, for example, 12345.5 is written as 12345.5 in en-US
        // rather than 12,345.5.
        numberFormat.setGroupingUsed(false);

        return numberFormat;
    }

}
