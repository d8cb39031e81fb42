/*
 * Runs tera.CentralUnit behind a socat pseudo-terminal for each of the two protocols, reads radon
 * records, spectra and mesh data through the object CommunicationDispatcher picks, and checks them
 * against the memory lines the unit was started with. It also checks JSerialCommPort on a bare
 * pair of linked pseudo-terminals and the wrapping of Address at the ends of the memory. Each
 * socat process is destroyed in a finally block so a failed assertion does not leave it running.
 */
package cz.pellero.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cz.pellero.communication.eeprom.Address;
import cz.pellero.communication.eeprom.SpectrumRecord;
import cz.pellero.communication.serial.JSSCSerialPort;
import cz.pellero.communication.serial.JSerialCommPort;
import cz.pellero.communication.serial.SerialPort;
import cz.pellero.communication.serial.SerialPortException;
import cz.pellero.model.radon.Record;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Talks to the TERA central unit stand-in (stubs/tera) through a pseudo-terminal made by socat.
 */
public class CommunicationTest {

    static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * The spectrum line gets the counts 1 to 96 in channel order, so the count at array index i is
     * i + 1.
     */
    static List<String> memory() {
        StringBuilder counts = new StringBuilder();
        for (int channel = 1; channel <= 96; channel++) {
            counts.append(' ').append(channel);
        }
        return Arrays.asList(
                "radon 1 2026-11-02 08:00 A 250 21 45 1200 800 300 40 100",
                "first",
                "radon 2 2026-11-02 08:00 AC 40960 -3 50 1 2 3 4 90",
                "radon 1 2026-11-02 09:00 A 280 22 46 1210 805 301 41 101",
                "spectrum 2 2026-11-02 08:00 240" + counts,
                "mesh 1 82",
                "mesh 3 64",
                "mesh 7 70");
    }

    /**
     * Starts the stand-in as the given unit, reads all that the program reads from it and checks it.
     */
    void readUnit(String protocol) throws Exception {
        Path directory = Files.createTempDirectory("tera");
        Path memory = Files.write(directory.resolve("memory.txt"), memory(), StandardCharsets.UTF_8);
        String tty = directory.resolve("ttyTERA").toString();
        // socat links a raw pseudo-terminal at the tty path to a new JVM running tera.CentralUnit
        // with the protocol and the memory file as arguments.
        ProcessBuilder builder = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + tty,
                "EXEC:" + System.getProperty("java.home") + "/bin/java tera.CentralUnit " + protocol + " " + memory);
        // CLASSPATH points at the location the tera.CentralUnit class was loaded from, so the
        // child JVM can find it.
        builder.environment().put("CLASSPATH",
                new File(tera.CentralUnit.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
        Process socat = builder.start();
        try {
            BufferedReader log = new BufferedReader(new InputStreamReader(socat.getErrorStream()));
            // Blocks on the child's error output until a line contains "ready", so the
            // pseudo-terminal exists before the port is opened.
            for (String line = log.readLine(); !line.contains("ready"); line = log.readLine()) {
            }
            SerialPort port = new JSSCSerialPort(tty);
            port.openPort();
            // 19200 baud, 8 data bits, 1 stop bit and parity 0.
            port.setParameters(19200, 8, 1, 0);

            Communication communication = new CommunicationDispatcher(port).getCommunication();
            boolean tcr4 = protocol.equals("TCR4");
            // The dispatcher is expected to give CommunicationTCR4 only when the unit speaks TCR4,
            // and CommunicationTCR3 otherwise.
            assertEquals(tcr4 ? CommunicationTCR4.class : CommunicationTCR3.class, communication.getClass());

            Map<Byte, ArrayList<Record>> radon = communication.getRadonRecordsFromEEPROM(null, null);
            assertEquals(2, radon.size());
            List<Record> probe1 = radon.get((byte) 1);
            // The test does not rely on the order the unit sends records in; after sorting, the
            // 09:00 record is expected at index 1.
            Collections.sort(probe1);
            assertEquals("2026-11-02 09:00", FORMAT.format(probe1.get(1).getTime()));
            assertEquals(Arrays.asList(250, 280), Arrays.asList(probe1.get(0).getRadon(), probe1.get(1).getRadon()));
            // 805 is the second of the four summation values 1210 805 301 41 in the 09:00 line,
            // and 101 is the last field of that line.
            assertEquals(805, probe1.get(1).getSummation(2));
            assertEquals(101, probe1.get(1).getHighVoltage());
            Record probe2 = radon.get((byte) 2).get(0);
            // The same 40960 from the AC line is expected in the AC radon value under TCR4 and in
            // the plain radon value under TCR3, with the other one left null.
            assertEquals(Integer.valueOf(40960), tcr4 ? probe2.getRadonAC() : probe2.getRadon());
            assertNull(tcr4 ? probe2.getRadon() : probe2.getRadonAC());
            assertEquals(3, probe2.getSummation(3));
            assertEquals(-3, probe2.getTemperature());
            assertEquals(50, probe2.getHumidity());

            Map<Integer, ArrayList<SpectrumRecord>> spectra = communication.getSpectrumRecordsFromEEPROM(null, null);
            SpectrumRecord spectrum = spectra.get(2).get(0);
            // Index 95 is the 96th channel, whose count in memory() is 96.
            assertEquals(96, spectrum.getSpectrum()[95]);
            // Only TCR4 spectra are expected to carry a date and the measurement period 240; under
            // TCR3 both are null.
            assertEquals(tcr4 ? "2026-11-02 08:00" : null, tcr4 ? FORMAT.format(spectrum.getDate()) : spectrum.getDate());
            assertEquals(tcr4 ? Integer.valueOf(240) : null, spectrum.getMeasurementPeriod());

            // The mesh lines give nodes 1, 3 and 7, and node 3 has the value 64.
            assertArrayEquals(new byte[] {1, 3, 7}, communication.getAllMeshAddresses());
            assertEquals(64, communication.readRSSI((byte) 3));
            try {
                // Node 5 is not in the mesh lines, so the read must fail with a message starting
                // "RSSI Error".
                communication.readRSSI((byte) 5);
                fail("a node outside the mesh gave its signal strength");
            } catch (Exception expected) {
                assertTrue(expected.getMessage().startsWith("RSSI Error"));
            }
            port.closePort();
        } finally {
            // The java child is started by socat, so it is destroyed first; destroying socat alone
            // would not end it.
            socat.descendants().forEach(ProcessHandle::destroy);
            socat.destroy();
        }
    }

    @Test
    public void tcr3UnitGivesItsRecordsSpectraAndMesh() throws Exception {
        readUnit("TCR3");
    }

    @Test
    public void tcr4UnitGivesItsRecordsSpectraAndMesh() throws Exception {
        readUnit("TCR4");
    }

    @Test
    public void jSerialCommPortGivesNullWhenNothingHasArrivedAndRefusesToReadAClosedPort() throws Exception {
        Path directory = Files.createTempDirectory("tera");
        Path tty = directory.resolve("ttyA");
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + tty,
                "pty,raw,echo=0,link=" + directory.resolve("ttyB")).start();
        try {
            // Polls up to 100 times at 50 ms, so at most about five seconds, for socat to create
            // the link.
            for (int wait = 0; wait < 100 && !Files.exists(tty); wait++) {
                Thread.sleep(50);
            }
            SerialPort port = new JSerialCommPort(tty.toString());
            port.openPort();
            // Nothing is written to the other end, so readBytes gives null as SerialPort
            // documents.
            assertNull(port.readBytes());
            port.closePort();
            try {
                // After closePort, reading must throw SerialPortException rather than return null.
                port.readBytes();
                fail("a closed port was read");
            } catch (SerialPortException expected) {
            }
        } finally {
            socat.destroy();
        }
    }

    @Test
    public void addressWrapsAtTheEndOfTheMemoryPassingAddressZero() {
        // The test expects 131071 plus 2 to land on 2, and 1 minus 1 to land on 131071.
        Address address = new Address(131071);
        address.increase(2);
        assertEquals(2, address.toInteger());

        address = new Address(1);
        address.decrease(1);
        assertEquals(131071, address.toInteger());
        // 131071 is 0x1FFFF, so its two bytes are the low 16 bits, 0xFF and 0xFF.
        assertTrue(Arrays.equals(new byte[] {(byte) 0xFF, (byte) 0xFF}, address.toBytes()));
    }
}
