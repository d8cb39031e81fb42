/*
 * Checks how Dataset names probes when records are added or a probe is renamed, and that saving
 * writes one tab-separated file per probe which TERAParser reads back with the same values.
 */
package cz.pellero.model.radon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.pellero.parsers.TERAParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class DatasetTest {

    /**
     * Every probe gets one identical record, so only the name tells two probes apart.
     */
    static Records probe(String name) {
        Record record = new Record();
        record.setTime(new Date(1793606400000L));
        record.setRadonAC(640);
        record.setSummation(1, 1200);
        record.setTemperature(21);
        record.setHumidity(45);
        record.setHighVoltage(100);
        return new Records(name, new ArrayList<>(Collections.singletonList(record)));
    }

    @Test
    public void addedProbeWithATakenNameGetsANumber() {
        Dataset dataset = new Dataset(Arrays.asList(probe("Cellar")));
        Records added = probe("Cellar");

        // Both added probes clash with Cellar; the first is expected to become "Cellar (1)" and
        // the second "Cellar (2)", with the name changed on the Records object passed in.
        dataset.addRecords(Arrays.asList(added, probe("Cellar")));

        assertEquals("Cellar (1)", added.getName());
        assertTrue(dataset.containsProbe("Cellar (2)"));
        assertEquals(640, (int) dataset.getRecords("Cellar (1)").get(0).getRadonAC());
    }

    @Test
    public void renameRefusesAnUnknownProbeAndATakenName() {
        Dataset dataset = new Dataset(Arrays.asList(probe("Cellar"), probe("Kitchen")));

        // Renaming fails for an unknown source and for a name already taken; only the third call
        // renames, and the old name is then gone.
        assertFalse(dataset.renameProbe("Attic", "Loft"));
        assertFalse(dataset.renameProbe("Cellar", "Kitchen"));
        assertTrue(dataset.renameProbe("Cellar", "Basement"));
        assertFalse(dataset.containsProbe("Cellar"));
        assertEquals(1, dataset.getRecords("Basement").size());
    }

    @Test
    public void saveWritesOneFilePerProbeUnderASafeNameWithoutOverwritingAndReportsAFailure() throws Exception {
        Path directory = Files.createTempDirectory("radonview");
        // The second save into the same directory must succeed without overwriting, writing
        // "Cellar#2F1 (new).csv" next to the first file.
        assertTrue(new Dataset(Arrays.asList(probe("Cellar/1"))).saveToFile(directory));
        assertTrue(new Dataset(Arrays.asList(probe("Cellar/1"))).saveToFile(directory));
        // A directory that does not exist makes saveToFile return false instead of throwing.
        assertFalse(new Dataset(Arrays.asList(probe("Cellar"))).saveToFile(directory.resolve("missing")));

        List<String> lines = Files.readAllLines(new File(directory.toFile(), "Cellar#2F1.csv").toPath(), StandardCharsets.UTF_8);
        assertTrue(new File(directory.toFile(), "Cellar#2F1 (new).csv").exists());
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).startsWith("record\ttime\tARn[Bq/m3]\tACRn[Bq/m3]"));
        // The expected row holds record number 1, the time, "-" for the missing plain radon value,
        // 640, summation 1200, zeros for the other summations, then 21, 45 and 100.
        assertTrue(lines.get(1).matches("1\t\\d+\\.\\d+\\.\\d+ \\d\\d:\\d\\d\t-\t640\t1200\t0\t0\t0\t21\t45\t100\t2"));
        // the saved file loads again as a TERA file
        Record loaded = new TERAParser().getDataRows(new File(directory.toFile(), "Cellar#2F1.csv")).get(0);
        assertEquals(640, (int) loaded.getRadonAC());
        assertEquals(100, loaded.getHighVoltage());
    }
}
