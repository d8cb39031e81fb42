// Stand-in for a TERA central unit (a device that cannot be had here; see README.md, "Stand-ins").
// It answers on its standard input and output as a TCR3 or a TCR4 unit, so that socat can put it behind a
// pseudo-terminal which the program opens as a serial port:
//   socat pty,raw,echo=0,link=/dev/ttyUSB0 EXEC:"java -cp target/classes tera.CentralUnit TCR4 stubs/tera/memory.txt"
// The memory file lists radon records, spectrum records and mesh nodes (see stubs/tera/memory.txt).
package tera;

import cz.pellero.utility.CRC8;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.TreeMap;

public class CentralUnit {

    private static final int WAKE_UP = 0xFF;
    private static final int START_OF_FRAME = 0xD1;
    private static final int FRAME0_END = 0x9A;
    private static final int FRAME0_OK = 0xAE;
    private static final int FRAME1_OK = 0x97;

    /** Size of the EEPROM. */
    private static final int MEMORY_SIZE = 0x20000;
    /** Address of the first record; address 0 holds it. */
    private static final int FIRST_RECORD = 0x10;
    /** Seconds from the UNIX epoch to the time 0 of the records. */
    private static final long TIME_ZERO = 946677600L;
    /** IQRF status: data ready, with the number of data bytes in the low six bits. */
    private static final int DATA_READY = 0x40;

    private final boolean tcr4;
    private final byte[] memory = new byte[MEMORY_SIZE];
    private int nextAddress = FIRST_RECORD;
    /** Signal strength of each mesh node. */
    private final TreeMap<Integer, Integer> meshNodes = new TreeMap<>();
    /** IQRF answer waiting to be polled, or null. */
    private byte[] pendingAnswer;
    private final OutputStream out;

    public CentralUnit(boolean tcr4, OutputStream out) {
        this.tcr4 = tcr4;
        this.out = out;
        Arrays.fill(memory, (byte) 0xFF);
        memory[0] = (byte) FIRST_RECORD;
    }

    public static void main(String[] args) throws IOException, ParseException {
        CentralUnit unit = new CentralUnit(args[0].equalsIgnoreCase("TCR4"), new FileOutputStream(FileDescriptor.out));
        unit.load(Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8));
        System.err.println("TERA central unit stand-in (" + args[0] + ") ready");
        unit.serve(System.in);
    }

    /**
     * Fills the memory from the lines of a memory file.
     *
     * @param lines lines of the memory file
     * @throws ParseException a wrong time
     */
    void load(Iterable<String> lines) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (String line : lines) {
            String[] token = line.trim().split("\\s+");
            switch (token[0]) {
                case "radon":
                    addRadonRecord(token, format);
                    break;
                case "spectrum":
                    addSpectrumRecord(token, format);
                    break;
                case "mesh":
                    meshNodes.put(Integer.parseInt(token[1]), Integer.parseInt(token[2]));
                    break;
                case "first":
                    // address 0 points to the next record, so that the older ones are found by walking backward
                    memory[0] = (byte) nextAddress;
                    break;
                default:
                    break;
            }
        }
        // the free space after the newest record is a gap, whose lengths carry the GAP flag
        memory[FIRST_RECORD - 1] = (byte) 0x80;
        addRecord(new byte[4], true);
    }

    // radon PROBE yyyy-MM-dd HH:mm A|AC RADON TEMPERATURE HUMIDITY SUM1 SUM2 SUM3 SUM4 HV
    private void addRadonRecord(String[] token, SimpleDateFormat format) throws ParseException {
        int[] values = {Integer.parseInt(token[5]), Integer.parseInt(token[8]), Integer.parseInt(token[9]),
            Integer.parseInt(token[10]), Integer.parseInt(token[11])};
        boolean large = false;
        for (int value : values) {
            large |= value > 0x7FFF;
        }
        byte[] data = new byte[tcr4 ? 19 : 18];
        data[0] = (byte) (Integer.parseInt(token[1]) - 1);
        putTime(data, format.parse(token[2] + " " + token[3]).getTime());
        putShort(data, 5, toShortValue(values[0], large));
        data[7] = (byte) Integer.parseInt(token[6]);
        data[8] = (byte) (Integer.parseInt(token[7]) | (large ? 0x80 : 0));
        for (int sum = 1; sum <= 4; sum++) {
            putShort(data, 7 + 2 * sum, toShortValue(values[sum], large));
        }
        data[17] = (byte) Integer.parseInt(token[12]);
        if (tcr4) {
            data[18] = (byte) (token[4].equalsIgnoreCase("AC") ? 1 : 0);
        }
        addRecord(data, false);
    }

    // spectrum PROBE yyyy-MM-dd HH:mm PERIOD COUNT1 ... COUNT96 (a TCR3 record holds only the counts)
    private void addSpectrumRecord(String[] token, SimpleDateFormat format) throws ParseException {
        int offset = tcr4 ? 9 : 1;
        byte[] data = new byte[offset + 96];
        data[0] = (byte) (Integer.parseInt(token[1]) - 1);
        if (tcr4) {
            putTime(data, format.parse(token[2] + " " + token[3]).getTime());
            putShort(data, 5, Integer.parseInt(token[4]));
        }
        for (int channel = 0; channel < 96; channel++) {
            data[offset + channel] = (byte) Integer.parseInt(token[5 + channel]);
        }
        addRecord(data, false);
    }

    /**
     * Writes a record as its length, its data and its length again.
     */
    private void addRecord(byte[] data, boolean gap) {
        byte length = (byte) (data.length | (gap ? 0x80 : 0));
        memory[nextAddress] = length;
        System.arraycopy(data, 0, memory, nextAddress + 1, data.length);
        memory[nextAddress + data.length + 1] = length;
        nextAddress += data.length + 2;
    }

    private static void putTime(byte[] data, long millis) {
        long time = millis / 1000 - TIME_ZERO;
        for (int i = 0; i < 4; i++) {
            data[1 + i] = (byte) (time >> (24 - 8 * i));
        }
    }

    private static void putShort(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    /**
     * Gives the value as it is, or in the SEX form (a 12-bit mantissa with its top bit left out and a 4-bit
     * exponent less 4) when the record holds a value above 32767.
     */
    static int toShortValue(int value, boolean large) {
        if (!large || value <= 0x7FFF) {
            return value;
        }
        int exponent = 31 - Integer.numberOfLeadingZeros(value) - 11;
        return 0x8000 | ((exponent - 4) << 11) | ((value >> exponent) & 0x7FF);
    }

    /**
     * Reads the frames of the program and answers each.
     */
    void serve(InputStream in) throws IOException {
        ByteArrayOutputStream frame = null;
        int value;
        while ((value = in.read()) != -1) {
            if (value == START_OF_FRAME) {
                frame = new ByteArrayOutputStream();
            } else if (value == FRAME0_END || value == 0xA3) {
                if (frame != null) {
                    answer(frame.toByteArray(), value == FRAME0_END ? FRAME0_OK : FRAME1_OK);
                }
                frame = null;
            } else if (frame != null && value != WAKE_UP) {
                frame.write(value);
            }
        }
    }

    private void answer(byte[] body, int ok) throws IOException {
        if (body.length == 0) {
            // wake-up, which takes the unit a while
            sleep(100);
            send(new byte[]{(byte) ok});
            return;
        }
        byte[] block = decode(body);
        int channel = (block[0] & 0xC0) >> 6;
        byte[] data = Arrays.copyOfRange(block, 1, block.length - 1);
        // a TCR3 unit leads its answers with 0x85
        byte lead = (byte) (tcr4 ? 0x00 : 0x85);
        if (channel == 1) {
            int length = (data[0] & 0x1F) + 1;
            int address = ((data[0] & 0x20) << 11) | ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
            byte[] read = Arrays.copyOfRange(memory, address, address + (tcr4 ? Math.max(length, 2) : length));
            sendFrame(channel, tcr4 ? read : concat(new byte[]{lead}, read), ok);
        } else if (channel == 2 && (data[0] & 0xFF) == 0x80) {
            request(data);
            sendFrame(channel, new byte[]{lead}, ok);
        } else if (channel == 2 && pendingAnswer != null) {
            sendFrame(channel, concat(new byte[]{lead,
                (byte) (DATA_READY | pendingAnswer.length)}, pendingAnswer), ok);
            pendingAnswer = null;
        } else {
            sendFrame(channel, new byte[]{lead, 0}, ok);
        }
    }

    /**
     * Takes an IQRF request: 80 00 A0 B1 asks for the mesh addresses, 80 NODE 50 C3 for the signal strength of a
     * node; a node outside the mesh gives the error status F0.
     */
    private void request(byte[] data) {
        if ((data[2] & 0xFF) == 0xA0) {
            int bitmap = 0;
            for (int node : meshNodes.keySet()) {
                bitmap |= 1 << node;
            }
            pendingAnswer = new byte[]{0, (byte) meshNodes.size(), (byte) bitmap, (byte) (bitmap >> 8), (byte) (bitmap >> 16)};
        } else {
            Integer strength = meshNodes.get(data[1] & 0xFF);
            pendingAnswer = strength == null ? new byte[]{0, (byte) 0xF0} : new byte[]{strength.byteValue(), 0};
        }
    }

    private void sendFrame(int channel, byte[] data, int ok) throws IOException {
        byte[] block = new byte[data.length + 2];
        block[0] = (byte) ((channel << 6) | data.length);
        System.arraycopy(data, 0, block, 1, data.length);
        block[block.length - 1] = CRC8.generate(Arrays.copyOf(block, block.length - 1));
        send(concat(concat(new byte[]{(byte) START_OF_FRAME}, encode(block)), new byte[]{(byte) ok}));
    }

    /**
     * Sends the bytes of an answer together, so that the program may read them in one piece.
     */
    private void send(byte[] bytes) throws IOException {
        out.write(bytes);
        out.flush();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Level 2 coding: each group of seven bytes is preceded by a byte holding their highest bits (bit 0 for the
     * first), and the bytes keep only their lower seven bits.
     */
    static byte[] encode(byte[] block) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        for (int group = 0; group < block.length; group += 7) {
            int top = 0;
            for (int i = group; i < Math.min(group + 7, block.length); i++) {
                top |= ((block[i] & 0x80) >> 7) << (i - group);
            }
            result.write(top);
            for (int i = group; i < Math.min(group + 7, block.length); i++) {
                result.write(block[i] & 0x7F);
            }
        }
        return result.toByteArray();
    }

    static byte[] decode(byte[] body) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        for (int group = 0; group < body.length; group += 8) {
            for (int i = group + 1; i < Math.min(group + 8, body.length); i++) {
                result.write(body[i] | (((body[group] >> (i - group - 1)) & 1) << 7));
            }
        }
        return result.toByteArray();
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
