/*
 * Tests the record parsers on small in-memory inputs and checks the Record fields they produce.
 * The text helper supplies each input as a byte stream, and the time helper turns a record's time
 * back into a string for comparison. The shared UPF2 string is parsed by both UPF2Parser and
 * AlphaGuardParser. The AlphaGuard XLSX case builds a real workbook with Apache POI and reads it
 * back from memory.
 */
package cz.pellero.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cz.pellero.model.radon.Record;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

public class ParsersTest {

    /**
     * Encodes as ISO-8859-1, so each character of these ASCII inputs becomes exactly one byte for
     * the parser to read.
     */
    static InputStream text(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    static String time(Record record) {
        // SimpleDateFormat formats in the JVM's default time zone, so the expected strings match
        // only if the parsers read the input times in that same zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(record.getTime());
    }

    /**
     * The DESC line gives the column order. The test below reads the values of each R element as
     * temperature, radon and humidity: 22.6 becomes 23 and 281.5 becomes 282.
     */
    static final String UPF2 = "<UPF2><MI><DESC>2,1,4"
            + "<R T=\"2026-11-02 08:00\">21.4,250,45</R><R T=\"2026-11-02 09:00\">22.6,281.5,46</R></DESC></MI></UPF2>";

    @Test
    public void teraFileWithAlgorithmColumnKeepsAlgorithmZeroAsRadonA() throws Exception {
        // Columns after date and time are radon, summations 1 to 4, temperature, humidity, high
        // voltage and a final algorithm flag. The first row's "21,4" uses a decimal comma, and the
        // call must still succeed.
        List<Record> records = new TERAParser().getDataRows(text("record\tdate\ttime\tRn\n"
                + "2\t02.11.2026\t08:00\t250\t1200\t800\t300\t40\t21,4\t45\t100\t0\n"
                + "1\t02.11.2026\t09:00\t280\t1210\t805\t301\t41\t22.6\t46\t101\t1\n"));

        assertEquals(2, records.size());
        assertEquals("2026-11-02 08:00", time(records.get(0)));
        // Flag 0 stores the value as radon A and leaves radon AC null. Flag 1 in the next row does
        // the reverse.
        assertEquals(Integer.valueOf(250), records.get(0).getRadon());
        assertNull(records.get(0).getRadonAC());
        assertNull(records.get(1).getRadon());
        assertEquals(Integer.valueOf(280), records.get(1).getRadonAC());
        assertEquals(805, records.get(1).getSummation(2));
        // 22.6 is rounded to the integer temperature 23.
        assertEquals(23, records.get(1).getTemperature());
        assertEquals(46, records.get(1).getHumidity());
        assertEquals(101, records.get(1).getHighVoltage());
    }

    @Test
    public void teraFileOfAAndACColumnsTakesDashAsMissing() throws Exception {
        // The header names separate A and AC columns, and "-" marks a missing value. In the second
        // row, 700 is AC, followed by summations 1210, 805, 301 and 41, so summation 4 is 41.
        List<Record> records = new TERAParser().getDataRows(text("record\ttime\tA\tAC\n"
                + "2\t02.11.2026\t08:00\t250\t-\t1200\t800\t300\t40\t21\t45\t100\t2\n"
                + "1\t02.11.2026\t09:00\t-\t700\t1210\t805\t301\t41\t22\t46\t101\t2\n"));

        assertEquals(Integer.valueOf(250), records.get(0).getRadon());
        assertNull(records.get(0).getRadonAC());
        assertNull(records.get(1).getRadon());
        assertEquals(Integer.valueOf(700), records.get(1).getRadonAC());
        assertEquals(41, records.get(1).getSummation(4));
        assertEquals(101, records.get(1).getHighVoltage());
    }

    @Test(expected = NoSuchElementException.class)
    public void teraParserRefusesAnotherFormat() throws Exception {
        // A line that is not a TERA record must end parsing with NoSuchElementException rather
        // than yield an empty list.
        new TERAParser().getDataRows(text("header\nthis is not a TERA record\n"));
    }

    @Test
    public void radim3AFileSkipsLinesWithoutRecordNumber() throws Exception {
        // The two header lines do not start with a record number and are skipped. Decimal commas
        // are rounded half up: 250,4 gives 250, 21,6 gives 22 and 46,5 gives 47.
        List<Record> records = new Radim3AParser().getDataRows(text("Radim 3A;export\nno;date;time\n"
                + "1;02.11.2026;08:00:00;x;x;250,4;x;21,6;45\n"
                + "2;02.11.2026;09:00:00;x;x;280;x;22;46,5\n"));

        assertEquals(2, records.size());
        assertEquals("2026-11-02 09:00", time(records.get(1)));
        assertEquals(Integer.valueOf(250), records.get(0).getRadon());
        assertEquals(22, records.get(0).getTemperature());
        assertEquals(47, records.get(1).getHumidity());
    }

    @Test(expected = ParseException.class)
    public void radim3AParserRefusesAWrongDate() throws Exception {
        // An ISO-style date instead of dd.MM.yyyy must fail with ParseException.
        new Radim3AParser().getDataRows(text("1;2026-11-02;08:00:00;x;x;250;x;21;45\n"));
    }

    @Test
    public void upf2ColumnsFollowTheirDescription() throws Exception {
        List<Record> records = new UPF2Parser().getDataRows(text(UPF2));

        assertEquals(2, records.size());
        assertEquals("2026-11-02 09:00", time(records.get(1)));
        assertEquals(Integer.valueOf(282), records.get(1).getRadon());
        assertEquals(23, records.get(1).getTemperature());
        assertEquals(45, records.get(0).getHumidity());
    }

    @Test
    public void alphaGuardParserReadsUpf2AndXlsx() throws Exception {
        // The same UPF2 text that UPF2Parser reads is also accepted by AlphaGuardParser.
        assertEquals(Integer.valueOf(250), new AlphaGuardParser().getDataRows(text(UPF2)).get(0).getRadon());

        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        // The workbook is built in memory. Columns are found by their header text, so the "Other"
        // column with 7 must be ignored. The value 349.6 must round to 350 and 20.2 to 20.
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Row header = workbook.createSheet().createRow(0);
            String[] columns = {"Measurement time", "Other", "Rn222(Bq/m3)", "Temperature(°C)", "Humidity rel.(%)"};
            for (int i = 0; i < columns.length; i++) {
                header.createCell(i).setCellValue(columns[i]);
            }
            Row row = workbook.getSheetAt(0).createRow(1);
            row.createCell(0).setCellValue(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-11-02 08:00"));
            row.createCell(1).setCellValue(7);
            row.createCell(2).setCellValue(349.6);
            row.createCell(3).setCellValue(20.2);
            row.createCell(4).setCellValue(55);
            workbook.write(xlsx);
        }
        List<Record> records = new AlphaGuardParser().getDataRows(new ByteArrayInputStream(xlsx.toByteArray()));

        assertEquals(1, records.size());
        assertEquals("2026-11-02 08:00", time(records.get(0)));
        assertEquals(Integer.valueOf(350), records.get(0).getRadon());
        assertEquals(20, records.get(0).getTemperature());
        assertEquals(55, records.get(0).getHumidity());
    }

    @Test(expected = ParseException.class)
    public void alphaGuardParserRefusesAFileThatIsNeitherXmlNorXlsx() throws Exception {
        // Input that is neither UPF2 XML nor an XLSX workbook must be refused with ParseException.
        new AlphaGuardParser().getDataRows(text("plain text"));
    }
}
